/*
 * Shows search results in a list and loads them in pages from a search service. The Enter key, the
 * search button, a spellcheck row or a returned extended search call startSearchRequest. It
 * gathers catalogs and filters from SearchActivity into form parameters and runs
 * PostSearchRequest, which fills a new FindedRecordsAdapter. Scrolling near the end while a
 * loading footer is present runs PostSearchNextRequest with the saved URL and parameters and the
 * next page number, appending a page separator and more records. The flag isLoadingSearchRequest
 * gates these loads, and the counter nextSearchStartRecordLoaded picks the page. The static
 * favorite_docs_ids list is loaded in onCreateView, read by the adapter and kept in step by
 * updateFavoriteDocsArrayIds.
 */
package ru.ixleno.eRSL.fragments.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

import ru.ixleno.eRSL.Constants;
import ru.ixleno.eRSL.R;
import ru.ixleno.eRSL.activities.DescriptionDocActivity;
import ru.ixleno.eRSL.activities.SearchActivity;
import ru.ixleno.eRSL.db.FavoriteDAO;
import ru.ixleno.eRSL.fragments.DescriptionDocFragment;
import ru.ixleno.eRSL.models.FindedRecord;
import ru.ixleno.eRSL.models.SearchPageTextItem;
import ru.ixleno.eRSL.models.SearchResponse;
import ru.ixleno.eRSL.models.SearchSpellCheckItem;

/**
 * Fragment с результатами поиска (список доков + возможность поиска в списке)
 */
public class ResultsFragment extends Fragment {
	// Layout вью фрагмента
	private View view;
	// ListView для отображения результатов поиска
	private ListView findedRecordsListView;
	// Список документов в избранном
	private static List<String> favorite_docs_ids;
	// Поле для ввода значения поиска
	public EditText editTextQuery;
	// Адаптер списка результатов поиска
	private FindedRecordsAdapter findedRecordsListAdapter;
	// Текст с результатами поиска (Результаты поиска: 123123(0.123123 сек))
	private String searchResultText = "";
	// Блок поиска (под Actionbar'ом)
	private LinearLayout mainSearchBlock;
	// Блок логотипа при первоначальном входе
	private RelativeLayout mainBigLogoBlock;
	// Footer для подгрузки дополнительных записей
	private LinearLayout searchLoadingFooter;
	// Строка текущего поиска для возможности дополнительной подгрузки записей при прокрутке списка
	private String currentSearchString = "";
	// Текущие параметры текущего поиска для возможности дополнительной подгрузки записей при прокрутке списка
	private MultiValueMap<String, String> currentSearchParams;
	// Флаг выполнения запроса
	private boolean isLoadingSearchRequest = false;
	// Количество загруженных записей. Изначально при первом запросе приходит 10 записей
	private int nextSearchStartRecordLoaded = 10;

	/**
	 * Because the instance is retained, fields such as the adapter, the result text and the footer
	 * survive a rotation, and onCreateView rebuilds the new list from them.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Не пересоздавать фрагмент при смене activity или повороте экрана
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
	
		// The inflated layout is kept in a field because PostSearchRequest later looks up the
		// result count text view through it.
		view = inflater.inflate(R.layout.search_results, container, false);

		// список избранных документов
		FavoriteDAO favoriteDAO = new FavoriteDAO(view.getContext());
		// The favorites list is reread from the database each time a view is created, and the
		// connection is closed right after. The adapter then reads only this in-memory list.
		favorite_docs_ids = favoriteDAO.getFavoritesDocsIds();
		favoriteDAO.closeConnection();

		findedRecordsListView = (ListView) view.findViewById(R.id.list_search_results);
		findedRecordsListView.setSmoothScrollbarEnabled(false);

		mainSearchBlock = (LinearLayout)view.findViewById(R.id.main_search_block);
		mainBigLogoBlock = (RelativeLayout)view.findViewById(R.id.main_big_logo_block);
		
		LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout searchResultsCountHeader = (LinearLayout) layoutInflater.inflate(R.layout.finded_records_list_count, null);
		// The count header is added with isSelectable false and before any setAdapter call, so it
		// becomes list position 0 and the records start at position 1. Item click positions
		// therefore include this header.
		findedRecordsListView.addHeaderView(searchResultsCountHeader, null, false);

		findedRecordsListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			// Holds the first visible position seen at the previous scroll state change. It starts
			// at 0, so the first downward scroll counts as moving forward.
			private int mLastFirstVisibleItem;				
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// The block is compared only on scroll state changes, not on every scroll frame,
				// so it slides at most once per gesture phase.
				if(view.getId() == findedRecordsListView.getId()) {
					final int currentFirstVisibleItem = findedRecordsListView.getFirstVisiblePosition();

					if(currentFirstVisibleItem > mLastFirstVisibleItem)	{
						if(mainSearchBlock.getVisibility() == View.VISIBLE) {
							// The block slides up by its own height and is then set to GONE; the
							// list grows into the freed space. The reverse branch slides it back
							// in from above.
							TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -mainSearchBlock.getHeight());
							animation.setDuration(500);
							mainSearchBlock.startAnimation(animation);
							mainSearchBlock.setVisibility(View.GONE);
						}
					}
					else if(currentFirstVisibleItem < mLastFirstVisibleItem) {
						if(mainSearchBlock.getVisibility() == View.GONE) {
							TranslateAnimation animation = new TranslateAnimation(0, 0, -mainSearchBlock.getHeight(), 0);
							animation.setDuration(500);
							mainSearchBlock.startAnimation(animation);
							mainSearchBlock.setVisibility(View.VISIBLE);
						}
					}
					mLastFirstVisibleItem = currentFirstVisibleItem;
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// totalItemCount includes the header and footer rows. With a header, 10 records
				// and a footer it is 12, so with firstVisibleItem 3 and visibleItemCount 6 the sum
				// 9 reaches 12 - 4 = 8 and a load starts. A footer exists only while more pages
				// remain.
				if (visibleItemCount > 0 && (firstVisibleItem + visibleItemCount) >= (totalItemCount - 4) && (findedRecordsListView.getFooterViewsCount() > 0)) {
					if(!isLoadingSearchRequest) {
						// Set before the request starts, so further scroll callbacks during the
						// request start no second load. PostSearchNextRequest clears it when the
						// response arrives.
						isLoadingSearchRequest = true;
						// Страница для получения записей
						// если loaded = 0, то page = 1
						// если loaded = 10, то page = 2
						// т.е. количество загруженных записей делим на 10 для получения страницы
						searchRequest postData = new searchRequest();
						try {					
							// LinkedMultiValueMap.set replaces the earlier page value in the saved
							// map, so each request sends one page. For example, with 10 records
							// loaded the page is 10 / 10 + 1 = 2, and with 20 it is 3.
							currentSearchParams.set("page", Integer.toString((nextSearchStartRecordLoaded / 10) + 1));
							postData.setData(currentSearchString, currentSearchParams);
						} catch (Exception e) { }

						new PostSearchNextRequest().execute(postData);
					}
				}
			}
		});
		
		editTextQuery = (EditText) view.findViewById(R.id.edit_text_query);

		/**
		 * Click на записи списка
		 */
		findedRecordsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItemAtPosition takes the header into account, so the position passed here can
				// be used directly, and the header itself is never clickable.
				Object item = findedRecordsListView.getItemAtPosition(position);
				// если click по "Возможно вы имели в виду"
				if (item instanceof SearchSpellCheckItem) {
					SearchSpellCheckItem searchSpellCheckItem = (SearchSpellCheckItem) item;

					String spellcheckText = searchSpellCheckItem.text;
					// The suggested text goes into the query field first, so the field shows the
					// query that the new search uses.
					editTextQuery.setText(spellcheckText);

					try {
						startSearchRequest(spellcheckText);
					} catch (Exception e) {
						e.printStackTrace();
					}
				// иначе click по найденой записи
				} else if (item instanceof FindedRecord) {
					FindedRecord findedRecord = (FindedRecord) item;

					// если открыто в режиме сетки
					if(((SearchActivity)getActivity()).isDualView) {
						Bundle bundle = new Bundle();
						bundle.putString("record", new Gson().toJson(findedRecord));
						// The list position, header included, is sent with the request so
						// onActivityResult can find the same record again.
						bundle.putInt("recordPosition", position);
						DescriptionDocFragment descriptionDocFragment = new DescriptionDocFragment();
						descriptionDocFragment.setTargetFragment(ResultsFragment.this, Constants.REQUEST_CODE_FAVORITE_CHANGE);
						descriptionDocFragment.setArguments(bundle);
						descriptionDocFragment.show(getActivity().getSupportFragmentManager(), "descriptionDocFragment");								
					// иначе, в обычном режиме
					} else {
						Intent intent = new Intent(getActivity(), DescriptionDocActivity.class);
						intent.putExtra("record", new Gson().toJson(findedRecord));
						intent.putExtra("recordPosition", position);
						// The activity is started through the host activity, so its result first
						// reaches the activity.
						getActivity().startActivityForResult(intent, Constants.REQUEST_CODE_FAVORITE_CHANGE);	
					}					
				}
			}
		});

		/**
		 * Поиск по кнопке enter
		 */
		editTextQuery.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// Only the key-down event of Enter starts a search, so one press does not search
				// twice on key down and key up.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					// если нажали клавишу Enter
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						// скрываем клавиатуру
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(editTextQuery.getWindowToken(), 0);
						// делаем запрос
						try {
							startSearchRequest(editTextQuery.getText().toString());
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Returning true consumes Enter. Any other key returns false so the field
						// still handles typing.
						return true;
					}
				}
				return false;
			}
		});

		// Кнопка поиска
		ImageButton searchButton = (ImageButton) view.findViewById(R.id.searchImageButton);
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// скрываем клавиатуру
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editTextQuery.getWindowToken(), 0);
				// делаем запрос
				try {
					startSearchRequest(editTextQuery.getText().toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// при смене активити или повороте экрана воссоздаем список
		if (findedRecordsListAdapter != null) {			
			// текст "Результаты поиска: ..."
			TextView searchResultTextView = (TextView)view.findViewById(R.id.search_results_text_view);
			// The result text is restored from the retained field because the header view here is
			// newly inflated and empty.
			searchResultTextView.setText(searchResultText);
			
			// A non-null footer means more pages remained before the view was recreated. A new
			// footer view is inflated for the new list and added before setAdapter.
			if(searchLoadingFooter != null) {
				searchLoadingFooter = (LinearLayout) layoutInflater.inflate(R.layout.finded_records_list_loader, null);
				findedRecordsListView.addFooterView(searchLoadingFooter, null, false);
			}

			// The retained adapter still holds every loaded record, separator and spellcheck row,
			// so the list comes back without a new request.
			findedRecordsListView.setAdapter(findedRecordsListAdapter);
		}

		// если записей больше 0, то скрываем логотип
		if(findedRecordsListView.getCount() > 0)
			mainBigLogoBlock.setVisibility(View.GONE);		
		
		return view;
	}
	
	/**
	 * Обработка результата, возвращённого из описания документа
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only RESULT_OK results are handled. Other result codes, such as a cancelled screen,
		// leave the list unchanged.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				// в случае возврата из описания кликнутого из результатов поиска документа
				case Constants.REQUEST_CODE_FAVORITE_CHANGE:
					// The default 0 would point at the header row. A valid result is expected to
					// always carry the position that was sent out.
					int recordPosition = data.getIntExtra("recordPosition", 0);
					boolean isRecordFavorite = data.getBooleanExtra("isRecordFavorite", false);
					// recordPosition is the list position sent out with this request code, header
					// included.
					FindedRecord record = (FindedRecord) findedRecordsListView.getItemAtPosition(recordPosition);
					// The flag from the description screen is written into the record and the
					// shared id list. getView sets the star icon from that list when the row is
					// redrawn after notifyDataSetChanged.
					record.isInFavorites = isRecordFavorite;

					updateFavoriteDocsArrayIds(record);

					findedRecordsListAdapter.notifyDataSetChanged();
					break;
				// повторный поиск по запросу, возвращённому в результате
				case Constants.REQUEST_CODE_EXTENDED_SEARCH:
					// The query returned by the extended search is shown in the field and searched
					// at once, as if the user had typed it.
					String queryText = data.getStringExtra("searchQuery");
					editTextQuery.setText(queryText);
					try {
						startSearchRequest(queryText);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
			}
		}
	}
	
	@Override
	public void onStop() {
		// While a footer is shown, more pages remain. The flag is cleared so a request cut off by
		// leaving the screen does not block later scroll loads.
		if(findedRecordsListView.getFooterViewsCount() > 0)
			isLoadingSearchRequest = false;
		
		super.onStop();
	}

	/**
	 * Получить текущую строку из поля поиска
	 * 
	 * @return - текст поля поиска
	 */
	public String getCurrentQueryString() {
		// Reads the field's current text, which may differ from the query of the results now
		// shown.
		return editTextQuery.getText().toString();
	}	
	
	/**
	 * Собрать параметры поиска и запустить запрос
	 */
	public void startSearchRequest(String searchQuery) throws Exception {
		// ProgressBar
		((SearchActivity) getActivity()).showProgressBar();
		
		// url сервиса расширенного поиска
		String searchUrl = ((SearchActivity) getActivity()).SEARCH_SERVICE_URL + "search";

		// выбранные пользователем параметры поиска 
		MultiValueMap<String, String> parameters = new LinkedMultiValueMap<String, String>();
		// Every new search starts at page 1 with page size 10. The page value is later replaced in
		// this same map when the next pages load.
		parameters.add("requestType", "page");
		parameters.add("page", "1");
		parameters.add("pagesize", "10");
		
		// значение из списка каталогов
		ArrayList<String> selectedCatalogs = ((SearchActivity) getActivity()).fragmentCatalogs.getSelectedCatalogsName();
		// если какой-то каталог выбран
		if (selectedCatalogs.size() > 0) {
			// Each selected catalog adds one more value under the same key "databases[]", so the
			// form sends that key once per catalog. With no selection the key is left out.
			for (int i = 0; i < selectedCatalogs.size(); i++)
				parameters.add("databases[]", selectedCatalogs.get(i));
		}

		// значение из списка фильтров
		View fragmentFiltersView = ((SearchActivity) getActivity()).fragmentFilters.getView();

		// Each filter checkbox adds its key with the value "1" only when it is checked. Unchecked
		// filters send nothing.
		CheckBox isElfundsOnlySearch = (CheckBox) fragmentFiltersView.findViewById(R.id.checkBoxDigitalOnlySearch);
		if(isElfundsOnlySearch.isChecked())
			parameters.add("elfunds", "1");
		
		CheckBox noFileOnlySearch = (CheckBox) fragmentFiltersView.findViewById(R.id.checkBoxNofileOnlySearch);
		if(noFileOnlySearch.isChecked())
			parameters.add("nofile", "1");
		
		CheckBox isAccessFreeOnlySearch = (CheckBox) fragmentFiltersView.findViewById(R.id.checkBoxOpenOnlySearch);
		if(isAccessFreeOnlySearch.isChecked())
			parameters.add("accessFree", "1");
		
		CheckBox isAccessLimitedOnlySearch = (CheckBox) fragmentFiltersView.findViewById(R.id.checkBoxClosedOnlySearch);
		if(isAccessLimitedOnlySearch.isChecked())
			parameters.add("accessLimited", "1");
		
		// The sort value is read from the filters fragment's field, not from a view.
		parameters.add("sortby", ((SearchActivity) getActivity()).fragmentFilters.selectedSortValue);
		
		EditText editTextUDK = (EditText) fragmentFiltersView.findViewById(R.id.edit_text_vak_code);
		// The code, the year-from and the year-to fields are always sent, even when empty, unlike
		// the checkbox filters.
		parameters.add("vakcodes[]", editTextUDK.getText().toString());
		
		EditText editTextPubYearMin = (EditText) fragmentFiltersView.findViewById(R.id.edit_text_filter_pub_year_min);
		parameters.add("pubyearfrom", editTextPubYearMin.getText().toString());
		
		EditText editTextPubYearMax = (EditText) fragmentFiltersView.findViewById(R.id.edit_text_filter_pub_year_max);
		parameters.add("pubyearto", editTextPubYearMax.getText().toString());
		
		// запросная строка
		parameters.add("search", searchQuery);
		
		// сохраняем строку поиска и её параметры на случай, если пользователь будет скроллить список ниже и будем подгружать новые записи
		currentSearchString = searchUrl;
		// The same map object is kept for paging, so later page updates change the parameters of
		// this search in place.
		currentSearchParams = parameters;

		// Количество загруженных записей. Изначально при первом запросе приходит 10 записей
		nextSearchStartRecordLoaded = 10;
		// No next page until this search's first page has come and shown that there are more.
		isLoadingSearchRequest = true;

		// поиск
		searchRequest postData = new searchRequest();
		try {
			// The stored URL and map are handed over, although PostSearchRequest reads the
			// fragment fields directly.
			postData.setData(currentSearchString, currentSearchParams);
		} catch (Exception e) { }

		// The request runs off the UI thread. Its results land in onPostExecute on the UI thread,
		// where the list is built.
		new PostSearchRequest().execute(postData);

		// показываем блок поиска и скрываем логотип
		mainSearchBlock.setVisibility(View.VISIBLE);
		// The logo is hidden as soon as a search starts, before any result arrives.
		mainBigLogoBlock.setVisibility(View.GONE);
	}
	
	/**
	 * Дополнительное получение следующих записей и их добавление в список
	 */
	private class PostSearchNextRequest extends AsyncTask<searchRequest, Integer, String> {

		@Override
		protected String doInBackground(searchRequest... postData) {
			// Unlike PostSearchRequest, this task reads the URL and parameters from the passed
			// object. These are the fields saved by the last startSearchRequest.
			String searchUrl = postData[0].getUrl();
			MultiValueMap<String, String> parameters = postData[0].getParams();

			RestTemplate restTemplate = new RestTemplate(true);
			restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());

			HttpHeaders headers = new HttpHeaders();
			// The body is the MultiValueMap, so it is sent as form fields. Repeated keys such as
			// "databases[]" are sent once per value.
			headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
			headers.set("Connection", "Close");

			HttpEntity<?> request = new HttpEntity<Object>(parameters, headers);

			// As in PostSearchRequest, a failure gives "" and onPostExecute shows the error.
			String response = "";
			try {
				// The raw JSON text is returned and parsed on the UI thread. On an empty response,
				// Gson gives null, so reading it throws and the catch shows the error toast.
				response = restTemplate.postForObject(searchUrl, request, String.class);
			} catch (Exception e) {

			}

			return response;
		}

		@Override
		public void onPostExecute(String result) {
			// The screen was left while the request ran.
			if (getActivity() == null)
				return;
			// Cleared first, so another page can load after this one. It is set again below when
			// the last page is reached.
			isLoadingSearchRequest = false;

			try {
				Gson gson = new Gson();
				SearchResponse searchResponse = gson.fromJson(result, SearchResponse.class);

				// добавляем несколько позиций
				findedRecordsListAdapter.addPageTextItem(new SearchPageTextItem(getResources().getString(R.string.document_page_lower) + " " + Integer.toString((nextSearchStartRecordLoaded / 10) + 1)));
				for(FindedRecord findedRecord : searchResponse.items) {
					findedRecord.setFromData();
					findedRecordsListAdapter.addFindedRecord(findedRecord);
				}

				// количество загруженных записей (по 10) + следующие
				nextSearchStartRecordLoaded += 10;
				
				// определяем количество всех записей в поиске
				int searchRecordsLimitCount = searchResponse.TotalHits;
				// Paging stops at 1000 records even when the service reports more hits.
				if (searchResponse.TotalHits > 1000)
					searchRecordsLimitCount = 1000;				
				
				// With TotalHits 25, page 2 raises the counter to 20, which is below 25, so the
				// footer stays. Page 3 raises it to 30, which ends the paging.
				if (nextSearchStartRecordLoaded >= searchRecordsLimitCount) {	
					// убираем footer "Загрузка"
					if(findedRecordsListView.getFooterViewsCount() > 0) {
						findedRecordsListView.removeFooterView(searchLoadingFooter);
						searchLoadingFooter = null;
						// запрещаем последующие запросы
						isLoadingSearchRequest = true;	
						findedRecordsListAdapter.addPageTextItem(new SearchPageTextItem(getResources().getString(R.string.search_end)));
					}
				}

				// вставляем позицию в списке
				findedRecordsListAdapter.notifyDataSetChanged();

			} catch (Exception e) {
				Toast.makeText(getActivity(), getResources().getString(R.string.error_loading_query), Toast.LENGTH_SHORT).show();
			}

			// ProgressBar
			((SearchActivity) getActivity()).hideProgressBar();
		}
	}

	/**
	 * Запрос поиска, в результате которого отображается список записей
	 */
	private class PostSearchRequest extends AsyncTask<searchRequest, Integer, String> {

		@Override
		protected String doInBackground(searchRequest... postData) {
			// Reads the search fields set by startSearchRequest just before this task started,
			// instead of the passed argument.
			String searchUrl = currentSearchString;
			MultiValueMap<String, String> parameters = currentSearchParams;
			
			RestTemplate restTemplate = new RestTemplate(true);
			restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());

			HttpHeaders headers = new HttpHeaders();
			headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
			headers.set("Connection", "Close");

			HttpEntity<?> request = new HttpEntity<Object>(parameters, headers);

			String response = "";
			try {
				response = restTemplate.postForObject(searchUrl, request, String.class);
			} catch (Exception e) {

			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			// The screen was left while the request ran.
			if (getActivity() == null)
				return;
			try {
				Gson gson = new Gson();
				SearchResponse searchResponse = gson.fromJson(result, SearchResponse.class);

				// "Результаты поиска: 10 (0.12 сек)"
				searchResultText = getResources().getString(R.string.search_results_title) + ": " + searchResponse.TotalHits + " (" + searchResponse.SearchTime + " сек.)";
				TextView searchResultTextView = (TextView)view.findViewById(R.id.search_results_text_view);
				searchResultTextView.setText(searchResultText);
				
				// массив для adapter'а
				ArrayList<Object> findedRecordsList = new ArrayList<Object>();
				
				// Any footer from the previous search is removed before the new result decides
				// whether a footer is needed.
				if (findedRecordsListView.getFooterViewsCount() > 0) {
					findedRecordsListView.removeFooterView(searchLoadingFooter);
					searchLoadingFooter = null;
				}

				// если предположительный запрос
				if (searchResponse.AutoSpell != null) {
					// A spellcheck suggestion is added first, so it shows as the first row under
					// the header.
					findedRecordsList.add(new SearchSpellCheckItem(searchResponse.AutoSpell.newString));
				}

				// если есть записи -> заполняем массив с записями
				if (searchResponse.items != null) {
					for (FindedRecord findedRecord : searchResponse.items) {
						findedRecord.setFromData();
						findedRecordsList.add(findedRecord);
					}

					// если найдено записей не больше 10 (дополнительную подгрузку отключаем)
					if (searchResponse.TotalHits <= 10) {
						isLoadingSearchRequest = true;						
					} else {
						LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						searchLoadingFooter = (LinearLayout) layoutInflater.inflate(R.layout.finded_records_list_loader, null);
						// The footer is added before setAdapter below, and clearing the flag lets
						// scrolling load page 2.
						findedRecordsListView.addFooterView(searchLoadingFooter, null, false);
						isLoadingSearchRequest = false;
					}
				}

				// заводим adapter для работы со списком
				findedRecordsListAdapter = new FindedRecordsAdapter(getActivity(), findedRecordsList);

				// присваиваем списку нужный интерфейс отображения
				findedRecordsListView.setAdapter(findedRecordsListAdapter);

			} catch (Exception e) {
				// Reached on an empty or unparsable response. In that case the previous adapter
				// stays in place.
				Toast.makeText(getActivity(), getResources().getString(R.string.error_loading_query), Toast.LENGTH_SHORT).show();
			}

			// ProgressBar
			((SearchActivity) getActivity()).hideProgressBar();
		}
	}

	/**
	 * Parameters for search
	 */
	private class searchRequest {
		String searchUrl = "";
		MultiValueMap<String, String> parameters = null;

		/**
		 * Stores the search url and parameters
		 * @param searchUrl url for search
		 * @param parameters MultiValueMap of parameters
		 */
		public void setData(String searchUrl, MultiValueMap<String, String> parameters) {
			this.searchUrl = searchUrl;
			this.parameters = parameters;
		}

		/**
		 * Method for getting the search url
		 * @return String url
		 */
		public String getUrl() { return searchUrl; }

		/**
		 * Method for getting MultiValueMap of parameters for search
		 * @return MultiValueMap of String variables
		 */
		public MultiValueMap<String, String> getParams() { return parameters; }
	}

	/**
	 * Адаптер отображения записей в списке записей поиска
	 */
	private static class FindedRecordsAdapter extends BaseAdapter {

		/**
		 * The adapter keeps the passed list itself, and the add methods append to it, so paging
		 * grows the same list.
		 */
		public FindedRecordsAdapter(Context context, ArrayList<Object> RequestDataElement) {
			ctx = context;
			items = RequestDataElement;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The item id is just the adapter position. The header is not counted here.
			return position;
		}

		// Типы строк
		private static final int TYPE_FINDED_RECORD = 0;
		private static final int TYPE_PAGE_SEPARATOR = 1;
		private static final int TYPE_SPELLCHECK_ITEM = 2;
		/**
		 * Three row types, counted as the last type value plus 1.
		 */
		private static final int TYPE_MAX_COUNT = TYPE_SPELLCHECK_ITEM + 1;

		@Override
		public int getViewTypeCount() {
	        return TYPE_MAX_COUNT;
	    }

		@Override
		public int getItemViewType(int position) {
			// Separator rows map to TYPE_PAGE_SEPARATOR and records to TYPE_FINDED_RECORD.
			// Anything else, such as a spellcheck item, maps to TYPE_SPELLCHECK_ITEM. ListView
			// recycles rows by this type, so getView gets a convertView of the same kind and the
			// tag casts hold.
			return (items.get(position) instanceof SearchPageTextItem ? TYPE_PAGE_SEPARATOR : (items.get(position) instanceof FindedRecord ? TYPE_FINDED_RECORD : TYPE_SPELLCHECK_ITEM));
		}
		
		@Override
		public boolean isEnabled(int position) {
			// Separator rows, including the end-of-search row, are not clickable. Records and
			// spellcheck rows are.
			return !(items.get(position) instanceof SearchPageTextItem);
		}

		private ArrayList<Object> items;

		private LayoutInflater inflater;
		Context ctx;

		public void addFindedRecord(FindedRecord findedRecord) {
			// Appends only. The caller must call notifyDataSetChanged afterwards for the list to
			// show the new rows.
			items.add(findedRecord);
		}
		
		public void addPageTextItem(SearchPageTextItem searchPageTextItem) {
			items.add(searchPageTextItem);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object viewItem = getItem(position);
            
			TextView textViewSpellCheck;
			TextView textViewPage;
			
			// если разделитель по страницам
			if(viewItem instanceof SearchPageTextItem) {
				SearchPageTextItem searchPageTextItem = (SearchPageTextItem) viewItem;
				
				// если просто создаем
				if (convertView == null) {
					// New rows get a view holder as their tag. A reused row skips the findViewById
					// lookups and takes its views from the holder.
					convertView = inflater.inflate(R.layout.finded_records_page_row, null);
					
					textViewPage = (TextView) convertView.findViewById(R.id.findedRecordPageTextView);
					
					SearchPageSeparatorViewHolder searchPageSeparatorViewHolder = new SearchPageSeparatorViewHolder(textViewPage);
					convertView.setTag(searchPageSeparatorViewHolder);
				// если возвращаем
				} else {
					SearchPageSeparatorViewHolder searchPageSeparatorViewHolder = (SearchPageSeparatorViewHolder)convertView.getTag();
					textViewPage = searchPageSeparatorViewHolder.getTextViewPage();
				}
				
				textViewPage.setText(searchPageTextItem.text);
			// если подсказка для поиска по правильному написанию
			} else if (viewItem instanceof SearchSpellCheckItem) {
				SearchSpellCheckItem searchSpellCheckItem = (SearchSpellCheckItem) viewItem;

				// если просто создаем
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.finded_record_list_spellcheck, null);

					textViewSpellCheck = (TextView) convertView.findViewById(R.id.search_spellcheck_text_view);

					SearchSpellCheckViewHolder spellCheckViewHolder = new SearchSpellCheckViewHolder(textViewSpellCheck);
					convertView.setTag(spellCheckViewHolder);

				// если возвращаем
				} else {
					SearchSpellCheckViewHolder spellCheckViewHolder = (SearchSpellCheckViewHolder) convertView.getTag();
					textViewSpellCheck = spellCheckViewHolder.getTextViewSpellCheck();
				}

				// The row shows the localized prefix followed by the suggested query.
				textViewSpellCheck.setText(textViewSpellCheck.getContext().getResources().getString(R.string.search_spellcheck) + ": " + searchSpellCheckItem.text);
			// если запись
			} else if (viewItem instanceof FindedRecord) {
				// reuse exists row, if it possible
                TextView textViewAuthor;
                TextView textViewMainInfo;
                TextView textViewOtherInfo;
                TextView textViewDateAdded;
                ImageView imageViewFindedRecordDocPermission;
                ImageButton findedRecordAddToFavoriteImageButton;
                
                FindedRecord findedRecord = (FindedRecord) viewItem;

				// if convertView == null then we create first row
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.finded_record_row, null);

					textViewAuthor = (TextView) convertView.findViewById(R.id.findedRecordRowAuthorTextView);
				    textViewMainInfo = (TextView) convertView.findViewById(R.id.findedRecordRowMainInfoTextView);
				    textViewOtherInfo = (TextView) convertView.findViewById(R.id.findedRecordRowOtherInfoTextView);
				    textViewDateAdded = (TextView) convertView.findViewById(R.id.findedRecordRowDateAddedTextView);
				    imageViewFindedRecordDocPermission = (ImageView) convertView.findViewById(R.id.findedRecordDocPermissionImageView);
				    findedRecordAddToFavoriteImageButton = (ImageButton) convertView.findViewById(R.id.findedRecordAddToFavoriteImageButton);

				    FindedRecordViewHolder holder = new FindedRecordViewHolder(textViewAuthor, textViewMainInfo, textViewOtherInfo, textViewDateAdded, imageViewFindedRecordDocPermission,findedRecordAddToFavoriteImageButton);
					convertView.setTag(holder);

					// добавить в избранное документ											
					findedRecordAddToFavoriteImageButton.setTag(position);
					// The listener is attached only when a row is created. Because the tag is
					// refreshed on every bind, a reused row's listener acts on the record it now
					// shows.
					findedRecordAddToFavoriteImageButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int recordPosition = (Integer) v.getTag();
							FindedRecord record = (FindedRecord) items.get(recordPosition);

							FavoriteDAO favoriteDAO = new FavoriteDAO(v.getContext());

							// если уже добавлен в избранное
							if (favoriteDAO.isDocInFavorites(record.docStorageId)) {
								record.isInFavorites = false;
								try {
									favoriteDAO.deleteDoc(record.docStorageId);
								} catch (Exception e) {
									e.printStackTrace();
								}

								((ImageButton) v).setImageResource(R.drawable.add_doc_to_favorite);

							} else {
								long rowId = -1;
								try {
									rowId = favoriteDAO.addDoc(record);
								} catch (Exception e) {
									Toast.makeText(v.getContext(), v.getContext().getResources().getString(R.string.doc_added_to_favorite_error), Toast.LENGTH_SHORT).show();
								}

								// addDoc returns the new row id. rowId stays -1 when it fails or
								// throws, so the star is lit only after a real insert.
								if (rowId != -1) {
									record.isInFavorites = true;

									((ImageButton) v).setImageResource(R.drawable.add_doc_to_favorite_highlight);
								} else
									Toast.makeText(v.getContext(), v.getContext().getResources().getString(R.string.doc_added_to_favorite_error), Toast.LENGTH_SHORT).show();
							}

							favoriteDAO.closeConnection();
							// The shared id list is updated so redraws of this or other rows show
							// the same star state.
							updateFavoriteDocsArrayIds(record);
						}
					});

				// if convertView != null then reuse the existing row
				} else {
					FindedRecordViewHolder holder = (FindedRecordViewHolder) convertView.getTag();

					textViewAuthor = holder.getTextViewAuthor();
				    textViewMainInfo = holder.getTextViewMainInfo();
				    textViewOtherInfo = holder.getTextViewOtherInfo();
				    textViewDateAdded = holder.getTextViewDateAdded();
				    imageViewFindedRecordDocPermission = holder.getFindedRecordDocPermissionImageView();
				    findedRecordAddToFavoriteImageButton = holder.getFindedRecordAddToFavoriteImageButton();

					// The position tag is rewritten on reuse because this row now stands for a
					// different record.
					findedRecordAddToFavoriteImageButton.setTag(position);
				}
                // A focusable button inside a row would keep the list's item click from firing.
                // Turning focus off lets both the star and the row respond.
                findedRecordAddToFavoriteImageButton.setFocusable(false);

                // set Author name for row
                textViewAuthor.setText(Html.fromHtml(findedRecord.authorInfo));
                // set MainInfo for row
                textViewMainInfo.setText(Html.fromHtml(findedRecord.mainInfo));
                // set otherInfo for row
                textViewOtherInfo.setText(Html.fromHtml(findedRecord.otherInfo));

				// A reused row may have shown a date before, so the view is hidden explicitly when
				// fdate is null or empty.
				if (findedRecord.fdate != null && !findedRecord.fdate.equals("")) {
					textViewDateAdded.setText(textViewDateAdded.getContext().getResources().getString(R.string.document_digitized) + ": " + findedRecord.fdate);
					textViewDateAdded.setVisibility(View.VISIBLE);
				} else {
					textViewDateAdded.setVisibility(View.GONE);
				}

				// Records with a card URL show doc_free when permission is 2 and doc_private for
				// any other value. Records without one show doc_not_digital.
				if (findedRecord.cardUrl != null && !findedRecord.cardUrl.equals("")) {
					if (findedRecord.permission == 2)
						imageViewFindedRecordDocPermission.setImageResource(R.drawable.doc_free);
					else
						imageViewFindedRecordDocPermission.setImageResource(R.drawable.doc_private);
				} else
					imageViewFindedRecordDocPermission.setImageResource(R.drawable.doc_not_digital);

				// если документ уже в избранном
				if (favorite_docs_ids.contains(findedRecord.docStorageId)) {
					findedRecord.isInFavorites = true;
					findedRecordAddToFavoriteImageButton.setImageResource(R.drawable.add_doc_to_favorite_highlight);
				} else {
					findedRecord.isInFavorites = false;
					findedRecordAddToFavoriteImageButton.setImageResource(R.drawable.add_doc_to_favorite);
				}
				
				// otherInfo не используем
				textViewOtherInfo.setVisibility(View.GONE);
			}
			
			return convertView;
		}
	}

	/**
	 * Holder класс для хранения вью объектов и быстрой смены данных
	 */
	private static class FindedRecordViewHolder {
        /**
         * Holds the record row's views so a reused row skips the lookups. Every getter is read in
         * getView when a row is reused.
         */
        private TextView textViewAuthor;
        private TextView textViewMainInfo;
        private TextView textViewOtherInfo;
        private TextView textViewDateAdded;
		private ImageView findedRecordDocPermissionImageView;
		private ImageButton findedRecordAddToFavoriteImageButton;

        public FindedRecordViewHolder() { }

        /** Constructor with the views of a row */
        public FindedRecordViewHolder(TextView textViewAuthor, TextView textViewMainInfo, TextView textViewOtherInfo, TextView textViewDateAdded, ImageView findedRecordDocPermissionImageView, ImageButton findedRecordAddToFavoriteImageButton) {
            this.textViewAuthor = textViewAuthor;
            this.textViewMainInfo = textViewMainInfo;
            this.textViewOtherInfo = textViewOtherInfo;
            this.textViewDateAdded = textViewDateAdded;
			this.findedRecordDocPermissionImageView = findedRecordDocPermissionImageView;
			this.findedRecordAddToFavoriteImageButton = findedRecordAddToFavoriteImageButton;
        }

        public TextView getTextViewAuthor() { return textViewAuthor; }
        public void setTextViewAuthor(TextView textViewAuthor) { this.textViewAuthor = textViewAuthor; }
        public TextView getTextViewMainInfo() { return textViewMainInfo; }
        public void setTextViewMainInfo(TextView textViewMainInfo) { this.textViewMainInfo = textViewMainInfo; }
        public TextView getTextViewOtherInfo() { return textViewOtherInfo; }
        public void setTextViewOtherInfo(TextView textViewOtherInfo) { this.textViewOtherInfo = textViewOtherInfo; }
        public TextView getTextViewDateAdded() { return textViewDateAdded; }
        public void setTextViewDateAdded(TextView textViewDateAdded) { this.textViewDateAdded = textViewDateAdded; }
	    public ImageView getFindedRecordDocPermissionImageView() { return findedRecordDocPermissionImageView; }
	    public void setFindedRecordDocPermissionImageView(ImageView findedRecordDocPermissionImageView) { this.findedRecordDocPermissionImageView = findedRecordDocPermissionImageView; }
		public ImageButton getFindedRecordAddToFavoriteImageButton() { return findedRecordAddToFavoriteImageButton; }
		public void setFindedRecordAddToFavoriteImageButton(ImageButton findedRecordAddToFavoriteImageButton) { this.findedRecordAddToFavoriteImageButton = findedRecordAddToFavoriteImageButton; }
	}

	/**
	 * Holder класс для хранения вью объектов и быстрой смены данных
	 */
	private static class SearchSpellCheckViewHolder {
		/**
		 * Spellcheck rows keep their single text view here for reuse.
		 */
		private TextView textViewSpellCheck;

		public SearchSpellCheckViewHolder() { }

		/** Constructor with the view of a row */
		public SearchSpellCheckViewHolder(TextView textViewSpellCheck) { this.textViewSpellCheck = textViewSpellCheck; }

		public void setTextViewSpellCheck(TextView textViewSpellCheck) { this.textViewSpellCheck = textViewSpellCheck; }
		public TextView getTextViewSpellCheck() { return textViewSpellCheck; }
	}

	/**
	 * Holder класс для хранения вью объектов и быстрой смены данных
	 */
	private static class SearchPageSeparatorViewHolder {
		/**
		 * Separator rows keep their single text view here for reuse.
		 */
		private TextView textViewPage;

		public SearchPageSeparatorViewHolder() { }

		/** Constructor with the view of a row */
		public SearchPageSeparatorViewHolder(TextView textViewPage) { this.textViewPage = textViewPage; }

		public void setTextViewPage(TextView textViewPage) { this.textViewPage = textViewPage; }
		public TextView getTextViewPage() { return textViewPage; }
	}
	
	private static void updateFavoriteDocsArrayIds(FindedRecord record) {
		// The contains check keeps each id at most once. remove drops the first match and does
		// nothing if the id is absent. The list is static, so the static adapter and the fragment
		// share it.
		if(record.isInFavorites) {
			if(!favorite_docs_ids.contains(record.docStorageId))
				favorite_docs_ids.add(record.docStorageId);
		} else {
			favorite_docs_ids.remove(record.docStorageId);
		}
	}
}
