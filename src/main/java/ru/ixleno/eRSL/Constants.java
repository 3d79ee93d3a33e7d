package ru.ixleno.eRSL;

/**
 * Class with constants, commonly used through the application
 *
 */
public class Constants {

    /**
     * {@link ru.ixleno.eRSL.activities.SearchActivity} method
     * {@link ru.ixleno.eRSL.activities.SearchActivity#onActivityResult(int, int, android.content.Intent)}
     * load data for {@link ru.ixleno.eRSL.fragments.DescriptionDocFragment} to show
     * {@link ru.ixleno.eRSL.activities.DescriptionDocActivity}
     */
    public static final int REQUEST_CODE_FAVORITE_CHANGE = 100;

    /**
     * {@link ru.ixleno.eRSL.activities.SearchActivity} method
     * {@link ru.ixleno.eRSL.activities.SearchActivity#onActivityResult(int, int, android.content.Intent)}
     * load data for {@link ru.ixleno.eRSL.fragments.ExtendedSearchFragment} to show it
     */
    public static final int REQUEST_CODE_EXTENDED_SEARCH = 101;

    /**
     * Request code of a completed logIn; SearchActivity forwards this result
     * to the sliding menu fragment
     */
    public static final int REQUEST_CODE_LOGIN_COMPLETE = 102;
}
