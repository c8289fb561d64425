/*
 * Stand-in for MaterialSearchView, which no registry serves: a small search bar over the toolbar.
 * The menu item opens it, typing and the keyboard's search key reach OnQueryTextListener, and
 * showing and closing reach SearchViewListener.
 */
package com.miguelcatalan.materialsearchview;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MaterialSearchView extends FrameLayout {

    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    public interface SearchViewListener {
        void onSearchViewShown();

        void onSearchViewClosed();
    }

    /** When true, Back in the search field hides the keyboard and closes the search at once. */
    public boolean flagCloseKeyBoardAndSearchBarBackButton = false;

    private final EditText mSearchText;
    private OnQueryTextListener mOnQueryTextListener;
    private SearchViewListener mSearchViewListener;
    private boolean mSearchOpen = false;

    /**
     * The bar is a single white EditText and nothing more: it has no back, clear or voice button,
     * no suggestion list and no open or close animation, all of which the library's view has.
     */
    public MaterialSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSearchText = new EditText(context);
        mSearchText.setSingleLine(true);
        mSearchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mSearchText.setBackgroundColor(Color.WHITE);
        mSearchText.setTextColor(Color.BLACK);
        addView(mSearchText, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        setVisibility(GONE);

        mSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mOnQueryTextListener != null && mSearchOpen) {
                    mOnQueryTextListener.onQueryTextChange(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Unlike the library, which submits only text that is not blank and closes and
                // clears the search when the listener returns false, this stub passes any text,
                // empty included, and ignores the value the listener returns.
                if (mOnQueryTextListener != null) {
                    mOnQueryTextListener.onQueryTextSubmit(mSearchText.getText().toString());
                }
                return true;
            }
        });
        mSearchText.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && flagCloseKeyBoardAndSearchBarBackButton
                        && event.getAction() == KeyEvent.ACTION_UP) {
                    closeSearch();
                    return true;
                }
                return false;
            }
        });
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        mOnQueryTextListener = listener;
    }

    public void setOnSearchViewListener(SearchViewListener listener) {
        mSearchViewListener = listener;
    }

    public void setMenuItem(MenuItem menuItem) {
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showSearch();
                return true;
            }
        });
    }

    public boolean isSearchOpen() {
        return mSearchOpen;
    }

    public void showSearch() {
        if (mSearchOpen) {
            return;
        }
        mSearchOpen = true;
        mSearchText.setText("");
        setVisibility(VISIBLE);
        mSearchText.requestFocus();
        if (mSearchViewListener != null) {
            mSearchViewListener.onSearchViewShown();
        }
    }

    public void closeSearch() {
        if (!mSearchOpen) {
            return;
        }
        mSearchOpen = false;
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
        mSearchText.clearFocus();
        setVisibility(GONE);
        if (mSearchViewListener != null) {
            mSearchViewListener.onSearchViewClosed();
        }
    }
}
