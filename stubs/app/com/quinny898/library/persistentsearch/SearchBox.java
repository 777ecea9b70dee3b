// Stand-in for the persistent search library's SearchBox: a back button and a search field over a list of results.
package com.quinny898.library.persistentsearch;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
public class SearchBox extends LinearLayout {

	/** The search listener. */
	public interface SearchListener {
		void onBackPressed();

		void onSearchOpened();

		void onSearchCleared();

		void onSearchClosed();

		void onSearchTermChanged(String term);

		void onSearch(String term);

		void onResultClick(SearchResult result);
	}

	private SearchListener listener;

	private EditText input;

	private ArrayAdapter<SearchResult> results;

	private ArrayList<SearchResult> initialResults = new ArrayList<SearchResult>();

	private ArrayList<SearchResult> suggestions = new ArrayList<SearchResult>();

	private boolean open;

	public SearchBox(Context context) {
		this(context, null);
	}

	public SearchBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		if (getBackground() == null) {
			setBackgroundColor(Color.WHITE);
		}

		LinearLayout bar = new LinearLayout(context);
		Button back = new Button(context);
		back.setText("<");
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onBackPressed();
				}
			}
		});
		bar.addView(back, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		input = new EditText(context);
		input.setSingleLine(true);
		input.setHint("Search");
		input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		input.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				showResults();
				if (listener != null) {
					listener.onSearchTermChanged(s.toString());
					if (s.length() == 0) {
						listener.onSearchCleared();
					}
				}
			}
		});
		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
						search(input.getText().toString());
					}
					return true;
				}
				return false;
			}
		});
		input.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
						&& listener != null) {
					listener.onBackPressed();
					return true;
				}
				return false;
			}
		});
		bar.addView(input, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		final int iconSize = (int) (32 * getResources().getDisplayMetrics().density);
		results = new ArrayAdapter<SearchResult>(context, android.R.layout.simple_list_item_1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) super.getView(position, convertView, parent);
				SearchResult result = getItem(position);
				view.setText(result.title);
				if (result.icon != null) {
					result.icon.setBounds(0, 0, iconSize, iconSize);
				}
				view.setCompoundDrawables(result.icon, null, null, null);
				return view;
			}
		};
		ListView list = new ListView(context);
		list.setAdapter(results);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SearchResult result = results.getItem(position);
				if (listener != null) {
					listener.onResultClick(result);
				}
				close();
			}
		});
		addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setSearchListener(SearchListener listener) {
		this.listener = listener;
	}

	/** Adds a suggestion, offered while the typed text matches it. */
	public void addSearchable(SearchResult result) {
		suggestions.add(result);
		if (open) {
			showResults();
		}
	}

	/** Shows the results listed while nothing is typed. */
	public void setInitialResults(ArrayList<SearchResult> initialResults) {
		this.initialResults = initialResults;
		showResults();
	}

	/** Shows the box and opens the search. */
	public void openSearch() {
		setVisibility(VISIBLE);
		if (!open) {
			open = true;
			if (input.length() > 0) {
				input.setText("");
			}
			showResults();
			input.requestFocus();
			((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
					.showSoftInput(input, 0);
			if (listener != null) {
				listener.onSearchOpened();
			}
		}
	}

	/** Reveals the box from the view with the given id: shows it and opens the search. */
	public void revealFromMenuItem(int id, Activity activity) {
		// The id and activity are ignored and nothing animates, unlike the library, whose version
		// plays a circular reveal from that menu item's view.
		openSearch();
	}

	/** Hides the box; it does not tell the listener. */
	public void hideCircularly(Activity activity) {
		// No animation runs here, unlike the library's circular hide.
		hide();
	}

	private void search(String term) {
		if (term.trim().length() == 0) {
			return;
		}
		if (listener != null) {
			listener.onSearch(term);
		}
		close();
	}

	/** Ends the search: hides the box and tells the listener. */
	private void close() {
		hide();
		if (listener != null) {
			listener.onSearchClosed();
		}
	}

	private void hide() {
		open = false;
		((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(input.getWindowToken(), 0);
		setVisibility(GONE);
	}

	/** The initial results while nothing is typed, else the suggestions containing the text, each title once. */
	private void showResults() {
		String text = input.getText().toString().toLowerCase();
		results.clear();
		if (text.length() == 0) {
			results.addAll(initialResults);
		} else {
			Set<String> titles = new HashSet<String>();
			for (SearchResult result : suggestions) {
				if (result.title.toLowerCase().contains(text) && titles.add(result.title)) {
					results.add(result);
				}
			}
		}
	}
}
