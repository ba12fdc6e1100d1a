/*
 * Lets the user enter a minimum and a maximum bound and hands both back to the fragment that
 * opened it; the bounds are a price, or an off rate when it is opened with the discount-rate
 * request code. newInstance puts the starting bounds, the target fragment and the request code
 * into the fragment, and onViewCreated reads them, fills the two fields and wires the buttons.
 * Each field's text watcher re-formats typed digits with commas and keeps the cursor in place. The
 * done key and the set button parse the text back into selectedPriceMin and selectedPriceMax. The
 * set button then either shows an alert for an inverted range or delivers the values and pops back
 * to the extended search stack.
 */
package jp.co.taltario.shoppingsearch.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.fragment.dialog.CommonAlertDialog;
import jp.co.taltario.shoppingsearch.util.GoogleAnalyticsUtil;
import jp.co.taltario.shoppingsearch.util.LeanplumAnalyiticsUtil;
import jp.co.taltario.shoppingsearch.util.StringUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ExtendedSearchPriceFragment extends BaseFragment {

    public static final String ARG_PRICE_MIN = "PRICE_MIN";
    public static final String ARG_PRICE_MAX = "PRICE_MAX";

    /**
     * Holds the last text each watcher saw or wrote, so afterTextChanged can tell its own setText
     * call apart from user typing and stop the re-entry at once.
     */
    private String lastInputPriceMin = "";
    private String lastInputPriceMax = "";
    /**
     * Zero in either bound means no bound: the field is shown empty and the range check skips it.
     */
    private int selectedPriceMin; // 選択された最小価格
    private int selectedPriceMax; // 選択された最大価格

    /**
     * The request code becomes the target request code, and later it decides the layout, the
     * header title and the alert text; the result goes straight back to callingFragment.
     */
    public static ExtendedSearchPriceFragment newInstance(int priceMin, int priceMax, Fragment callingFragment, int requestCode) {
        ExtendedSearchPriceFragment fragment = new ExtendedSearchPriceFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PRICE_MIN, priceMin);
        args.putInt(ARG_PRICE_MAX, priceMax);
        fragment.setArguments(args);
        fragment.setTargetFragment(callingFragment, requestCode);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getTargetRequestCode() == ExtendedSearchFragment.REQUEST_CODE_DISCOUNT_RATE) {
            // 引数のRequestCodeが7であればOFF率を表示する
            rootView = inflater.inflate(R.layout.fragment_extended_search_discount_rate, null);
        } else {
            rootView = inflater.inflate(R.layout.fragment_extended_search_price, null);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a target fragment there is nowhere to deliver the result, so the fields and
        // buttons are left unwired.
        if (getTargetFragment() == null) {
            return;
        }
        resetHeaderTitle();

        // Arguments are read before initMinPrice and initMaxPrice because those fill the fields
        // from selectedPriceMin and selectedPriceMax.
        Bundle args = getArguments();
        if (args != null) {
            selectedPriceMin = args.getInt(ARG_PRICE_MIN, 0);
            selectedPriceMax = args.getInt(ARG_PRICE_MAX, 0);
        }

        initMinPrice();
        initMaxPrice();

        findViewById(R.id.refinesearch_clear_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSelection();
            }
        });

        findViewById(R.id.refinesearch_set_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String priceF = ((EditText) findViewById(R.id.minprice)).getText().toString();
                String priceT = ((EditText) findViewById(R.id.maxprice)).getText().toString();
                selectedPriceMin = StringUtil.numberWithCommaToInt(priceF);
                selectedPriceMax = StringUtil.numberWithCommaToInt(priceT);
                // Only an inverted range with both bounds set is rejected: 5000 to 3000 raises the
                // alert, while 5000 to 0 passes as an open upper bound.
                if (selectedPriceMin > 0 && selectedPriceMax > 0 && selectedPriceMin > selectedPriceMax) {
                    int messageId = (getTargetRequestCode() == ExtendedSearchFragment.REQUEST_CODE_DISCOUNT_RATE
                            ? R.string.msg_extended_search_discount_rate_min_invalid
                            : R.string.msg_extended_search_price_min_invalid);
                    // The id "price_invalid" is matched in onAlertResultEvent, which opens the
                    // keyboard on the minimum field once the alert is answered.
                    CommonAlertDialog.newDefaultAlert("price_invalid", "", getString(messageId))
                            .show(getFragmentManager(), "CommonAlertDialog");

                    // EditTextにフォーカスを当てる
                    EditText priceViewFrom = ((EditText) findViewById(R.id.minprice));
                    priceViewFrom.requestFocus();

                } else {
                    // The values sent are parsed from the field text when the set button is
                    // tapped, so text typed without pressing done is included.
                    Intent data = new Intent();
                    data.putExtra(ARG_PRICE_MIN, selectedPriceMin);
                    data.putExtra(ARG_PRICE_MAX, selectedPriceMax);
                    // The result is delivered by calling the target's onActivityResult directly,
                    // with the same request code this fragment was opened with.
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
                    if (getFragmentManager().getBackStackEntryCount() > 0) {
                        // With flags 0, every entry above the one named "stack_extended_search" is
                        // popped and that entry stays, which returns to the extended search
                        // screen.
                        getFragmentManager().popBackStack("stack_extended_search", 0);
                    }
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalyticsUtil.sendScreen(getShoppingSearchApplication(),
                "advanced_search_price");
        LeanplumAnalyiticsUtil.advanceTo("AdvancedSearchPrice");

        // The guard avoids registering twice; onStop unregisters, so alert events only arrive
        // while the fragment is started.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onAlertResultEvent(CommonAlertDialog.CommonAlertDialogOnResultEvent event) {
        // Only the invalid-range alert opens the keyboard, but every alert event this fragment
        // receives has its dialog dismissed.
        if (event.getId().equals("price_invalid")) {
            // ソフトキーボードを表示する
            EditText priceViewFrom = ((EditText) findViewById(R.id.minprice));
            InputMethodManager inputMethodManager = (InputMethodManager) getContext()
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(priceViewFrom, 0);
        }

        event.getDialog().dismiss();
    }

    @Override
    public void resetHeaderTitle() {
        // The title follows the same request-code test as the layout choice in onCreateView.
        if (getTargetRequestCode() == ExtendedSearchFragment.REQUEST_CODE_DISCOUNT_RATE) {
            setHeaderTitle("OFF率を選択");
        } else {
            setHeaderTitle("価格(税抜)を選択");
        }

        setBackButtonEnabled(true);
        hideHeaderIconsArea();
    }

    /**
     * 選択された絞り込み条件をクリアする
     */
    private void clearSelection() {
        ((EditText) findViewById(R.id.minprice)).setText("");
        ((EditText) findViewById(R.id.maxprice)).setText("");
        // Setting empty text runs each watcher, which only records it; zeroing the fields keeps
        // the stored bounds in step with the empty screen.
        selectedPriceMin = 0;
        selectedPriceMax = 0;
    }

    private void initMinPrice() {
        final EditText priceViewF = ((EditText) findViewById(R.id.minprice));
        // The field is filled before the watcher is attached, so the starting value is not run
        // through the watcher.
        showMinPriceTextView(priceViewF);
        priceViewF.setOnEditorActionListener(priceEditTextActionListener);
        priceViewF.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String newTyped =  s.toString();
                // Empty text, and text equal to what was last written, are recorded and left
                // alone; the second case ends the loop caused by the setText below re-entering
                // this method.
                if (newTyped.length() <= 0 || lastInputPriceMin.equals(newTyped)) {
                    lastInputPriceMin = newTyped;
                    return;
                }
                String formatedNumber = StringUtil.formatToNumberWithComma(newTyped);
                lastInputPriceMin = formatedNumber;

                // The cursor is read before setText, which moves it, so it can be restored
                // relative to the commas that were added or removed.
                int selectIndex = priceViewF.getSelectionEnd();
                priceViewF.setText(formatedNumber);

                // カンマが付与されることで、ずれる文字数を求めてずれ分を調整する。
                int shiftCount = formatedNumber.length() - newTyped.length();
                // Example: typing a fourth digit after "123" gives "1234" with the cursor at 4; if
                // formatting yields "1,234", shiftCount is 1 and the cursor moves to 5, still at
                // the end.
                int newSelectIndex = selectIndex + shiftCount;
                // After a deletion the shifted index can fall below zero or past the new length,
                // so both cases are clamped to the ends of the text.
                if (newSelectIndex < 0) {
                    priceViewF.setSelection(0);

                } else if (priceViewF.getText().length() >= newSelectIndex) {
                    priceViewF.setSelection(newSelectIndex);

                } else {
                    priceViewF.setSelection(priceViewF.getText().length());
                }
            }
        });
    }

    private void initMaxPrice() {
        final EditText priceViewT = ((EditText) findViewById(R.id.maxprice));
        showMaxPriceTextView(priceViewT);
        priceViewT.setOnEditorActionListener(priceEditTextActionListener);
        // Same formatting and cursor handling as the minimum field, tracked in lastInputPriceMax.
        priceViewT.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String newTyped =  s.toString();
                if (newTyped.length() <= 0 || lastInputPriceMax.equals(newTyped)) {
                    lastInputPriceMax = newTyped;
                    return;
                }
                String formatedNumber = StringUtil.formatToNumberWithComma(newTyped);
                lastInputPriceMax = formatedNumber;

                int selectIndex = priceViewT.getSelectionEnd();
                priceViewT.setText(formatedNumber);

                // カンマが付与されることで、ずれる文字数を求めてずれ分を調整する。
                int shiftCount = formatedNumber.length() - newTyped.length();
                int newSelectIndex = selectIndex + shiftCount;
                if (newSelectIndex < 0) {
                    priceViewT.setSelection(0);

                } else if (priceViewT.getText().length() >= newSelectIndex) {
                    priceViewT.setSelection(newSelectIndex);

                } else {
                    priceViewT.setSelection(priceViewT.getText().length());
                }
            }
        });
    }

    private void showMinPriceTextView(TextView priceViewF) {
        // A stored zero is shown as an empty field, matching how the set button treats zero as no
        // bound.
        if (selectedPriceMin == 0) {
            priceViewF.setText("");
        } else {
            priceViewF.setText(StringUtil.formatToNumberWithComma(selectedPriceMin));
        }
    }

    private void showMaxPriceTextView(TextView priceViewT) {
        if (selectedPriceMax == 0) {
            priceViewT.setText("");
        } else {
            priceViewT.setText(StringUtil.formatToNumberWithComma(selectedPriceMax));
        }
    }

    /**
     * Shared by both fields: on done it hides the keyboard and re-parses both fields, not just the
     * edited one, so both selected values match the screen.
     */
    private final TextView.OnEditorActionListener priceEditTextActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                InputMethodManager inputMethodManager = (InputMethodManager) getContext()
                        .getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

                String priceF = ((EditText) findViewById(R.id.minprice)).getText().toString();
                String priceT = ((EditText) findViewById(R.id.maxprice)).getText().toString();
                selectedPriceMin = StringUtil.numberWithCommaToInt(priceF);
                selectedPriceMax = StringUtil.numberWithCommaToInt(priceT);

                // Returning true consumes done; other actions return false so the default handling
                // runs.
                return true;
            }

            return false;
        }
    };

}
