/*
 * Lets the user pick a store for a brand and hands the choice back to the caller as an activity
 * result. The presenter first delivers cities through showCities, and after selectCity it delivers
 * that city's stores through showStores. Whether cityText is visible decides the screen's mode:
 * when it is visible, a city has been picked and the shared adapter lists stores; when it is
 * hidden, the adapter lists cities. The text watcher filters whichever list the current mode
 * shows, and every pick ends in returnSelection, while back ends with RESULT_CANCELED.
 */
package cn.hz.ycqy.wonder.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.hz.ycqy.wonder.R;
import cn.hz.ycqy.wonder.adapter.StoreAdapter;
import cn.hz.ycqy.wonder.bean.CityAndStoreResult;
import cn.hz.ycqy.wonder.bean.CityBean;
import cn.hz.ycqy.wonder.bean.StoreBean;
import cn.hz.ycqy.wonder.http.RxHelper;
import cn.hz.ycqy.wonder.location.AmapLocationProvider;
import cn.hz.ycqy.wonder.presenter2.CityStoreContract;
import cn.hz.ycqy.wonder.presenter2.CityStorePresenter;

import java.util.ArrayList;
import java.util.List;

public class StoreSelectActivity extends BaseActivity implements CityStoreContract.View {

    private int brandId;
    private Toolbar toolbar;
    private View currentLayout;
    private TextView currentText;
    private TextView cityText;
    private EditText inputEdit;
    private RecyclerView recyclerView;
    private StoreAdapter adapter;

    private CityStoreContract.Presenter presenter;
    /**
     * Stays null when the user picks a plain String row; returnSelection then sends no "ID" extra.
     */
    private Integer selectedStoreId;
    private String selectedName;

    private CityAndStoreResult cityAndStoreResult;
    private List<StoreBean> stores;
    /**
     * A single StoreBean reused as the last row of every store search, with its name overwritten
     * by the typed text. This lets the user pick a name that no listed store matches, and a click
     * on it goes through the StoreBean branch of onItemClick.
     */
    private StoreBean customStore;


    /**
     * The brand id travels in the "ID" extra. The choice comes back in onActivityResult
     * under requestCode.
     */
    public static void start(Activity activity, int brandId, int requestCode) {
        Intent intent = new Intent(activity, StoreSelectActivity.class);
        intent.putExtra("ID", brandId);
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.scale_out);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_select);

        // Falls back to 0 when the caller gave no "ID" extra.
        brandId = getIntent().getIntExtra("ID", 0);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        currentLayout = findViewById(R.id.currentLayout);
        currentText = (TextView) findViewById(R.id.tvCurrent);
        cityText = (TextView) findViewById(R.id.tvCity);
        inputEdit = (EditText) findViewById(R.id.edtInput);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        LinearLayoutManager layoutManager =
                new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new StoreAdapter(getApplicationContext(), onItemClick);
        recyclerView.setAdapter(adapter);

        setSupportActionBar(toolbar);
        // The toolbar's back navigation and the hardware back key both go through onBackClick.
        compositeSubscription.add(RxHelper.throttleClickWithCode(toolbar, 1, onBackClick));
        compositeSubscription.add(RxHelper.throttleClick(currentLayout, onTabClick));
        compositeSubscription.add(RxHelper.throttleClick(cityText, onTabClick));
        inputEdit.addTextChangedListener(searchWatcher);

        // The views and adapter are set up before this point because the presenter reports back
        // through showCities and showStores, which write to them.
        presenter = new CityStorePresenter(
                brandId, this, iRetrofit, AmapLocationProvider.peekInstance());
        presenter.onCreate();
        customStore = new StoreBean();
    }


    @Override
    public void onBackPressed() {
        // This does not call super and goes straight to onBackClick, so leaving this way always
        // sets RESULT_CANCELED and plays the closing animation.
        onBackClick.call(null);
    }

    private rx.functions.Action1<View> onBackClick = view -> {
        setResult(Activity.RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.scale_in, R.anim.slide_out_to_right);
    };


    @Override
    public void showCities(CityAndStoreResult cityAndStoreResult) {
        // Cached because the watcher's city mode filters cityAndStoreResult.cities and shows
        // hotCities again when the input is cleared.
        this.cityAndStoreResult = cityAndStoreResult;
        cityText.setText("");
        // Hiding cityText puts the screen back into city mode.
        cityText.setVisibility(View.GONE);

        if (cityAndStoreResult.defaultStore != null) {
            currentLayout.setVisibility(View.VISIBLE);
            currentText.setText(cityAndStoreResult.defaultStore.name);
            // onTabClick reads defaultStore back from this tag when the row is tapped.
            currentLayout.setTag(cityAndStoreResult);
        } else {
            currentLayout.setVisibility(View.GONE);
        }

        adapter.setItems(cityAndStoreResult.hotCities);
    }

    @Override
    public void showStores(List<StoreBean> cityStores) {
        // Cached so the watcher can filter this list and show it again in full when the input is
        // emptied.
        stores = cityStores;
        adapter.setItems(cityStores);
    }

    private rx.functions.Action1<View> onTabClick = view -> {
        switch(view.getId()) {
            case R.id.tvCity:
                // Hiding cityText before setText matters: the watcher checks visibility, so the
                // city name now filters cities. For example, tapping a chosen city named
                // "Hangzhou" lists every city whose name contains "Hangzhou". If the order were
                // reversed, the name would filter the stores instead.
                cityText.setVisibility(View.GONE);
                inputEdit.setText(cityText.getText());
                break;
            case R.id.currentLayout:
                // The tag was set in showCities, and the row is only visible when defaultStore is
                // not null.
                CityAndStoreResult cityAndStoreResult = (CityAndStoreResult) view.getTag();
                selectedStoreId = cityAndStoreResult.defaultStore.id;
                selectedName = cityAndStoreResult.defaultStore.name;
                returnSelection();
                break;
        }
    };

    private View.OnClickListener onItemClick = view -> {
        // The type of the row's tag decides what happens: a city switches to store mode, a store
        // returns its id and name, and a String returns only a name.
        Object object = view.getTag();
        if (object instanceof CityBean) {
            // cityText is made visible before the input is cleared, so the watcher runs in store
            // mode with empty text. It sets the store hint and shows the cached stores list.
            cityText.setVisibility(View.VISIBLE);
            cityText.setText(((CityBean)object).name);
            presenter.selectCity(((CityBean) object));
            inputEdit.setText("");
        } else if (object instanceof StoreBean) {
            selectedStoreId = ((StoreBean)object).id;
            selectedName = ((StoreBean)object).name;
            returnSelection();
        } else if (object instanceof String) {
            // selectedStoreId is left as it was, so the result carries only the name.
            selectedName = object.toString();
            returnSelection();
        }
    };

    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (cityText.getVisibility() == View.VISIBLE) {
                if (TextUtils.isEmpty(s)) {
                    inputEdit.setHint(R.string.hint_input_store);
                    adapter.setItems(stores);
                } else {
                    List<StoreBean> matches = new ArrayList<>();
                    for (StoreBean storeBean : stores) {
                        // This is a case-sensitive substring match, and customStore is appended
                        // even when a real store matches exactly. For example, typing "West" with
                        // stores "West Lake" and "East" lists "West Lake" and then the custom row
                        // "West".
                        if (storeBean.name.contains(s)) {
                            matches.add(storeBean);
                        }
                    }
                    customStore.name = s.toString();
                    matches.add(customStore);
                    adapter.setItems(matches);
                }
            } else {
                if (TextUtils.isEmpty(s)) {
                    inputEdit.setHint(R.string.hint_input_city);
                    adapter.setItems(cityAndStoreResult.hotCities);
                } else {
                    List<CityBean> matches = new ArrayList<>();
                    // Typed text searches the full cities list, while empty input falls back to
                    // the shorter hotCities list.
                    for (CityBean cityBean : cityAndStoreResult.cities) {
                        if (cityBean.name.contains(s))
                            matches.add(cityBean);
                    }
                    adapter.setItems(matches);
                }
            }
        }
    };

    private void returnSelection() {
        Intent intent = new Intent();
        // "ID" is left out when no store id was picked or when the id is Integer.MIN_VALUE, so the
        // receiver has to allow for a missing "ID". "name" is always put.
        if (selectedStoreId != null && selectedStoreId != Integer.MIN_VALUE)
            intent.putExtra("ID", selectedStoreId);
        intent.putExtra("name", selectedName);
        setResult(Activity.RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.scale_in, R.anim.slide_out_to_right);
    }

}
