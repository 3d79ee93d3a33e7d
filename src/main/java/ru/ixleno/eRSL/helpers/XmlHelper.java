package ru.ixleno.eRSL.helpers;

public class XmlHelper {

    /**
     * Returns the text after the first tag1 up to the next tag2, excluding both tags. If tag2 is
     * absent, indexOf gives -1 and substring throws; if tag1 is absent, it throws too.
     */
    public static String getTextBetweebTags(String text, String tag1, String tag2) //получить текст между двумя тегами
    {
        int x1 = text.indexOf(tag1) + tag1.length();
        if (x1 < tag1.length())
            throw new IllegalArgumentException("No " + tag1);
        int x2 = text.indexOf(tag2, x1);
        return text.substring(x1, x2);
    }
}
