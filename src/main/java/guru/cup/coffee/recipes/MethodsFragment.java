/*
 * Shows the brewing methods from the hosting activity's database in a two-column grid and, on
 * resume, may show a dialog asking the user to rate the app. The host must implement
 * OnMethodItemClickListener, which onAttach checks, and must be an ActivityState, whose getDb
 * supplies the data. onCreateView queries the methods table and hands the cursor, the click
 * listener and the inverted-AeroPress flag from the arguments to CategoriesCursorAdapter. The
 * cursor stays open while the adapter uses it and is closed in onDestroy.
 */
package guru.cup.coffee.recipes;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import guru.cup.coffee.FinishActivity;
import guru.cup.coffee.R;
import guru.cup.db.MethodsContract;
import guru.cup.helper.SharedPreferencesHelper;
import guru.cup.helper.adapter.CategoriesCursorAdapter;
import guru.cup.helper.interfaces.OnMethodItemClickListener;
import guru.cup.helper.layout.ActivityState;

public class MethodsFragment extends Fragment{
    /**
     * Argument key written by newInstance and read back in onCreateView.
     */
    private static final String BUNDLE_SHOW_INVERTED_AEROPRESS = "BUNDLE_SHOW_INVERTED_AEROPRESS";

    private GridLayoutManager mLayoutManager;
    private RecyclerView.Adapter mAdapter;

    private RecyclerView mRecyclerView;
    private Cursor data;
    private boolean mShowAeropressInverted;

    private OnMethodItemClickListener listener;

    private View loader;

    /**
     * onCreateView reads the flag from getArguments() and would get null arguments otherwise, so
     * the fragment must be created through this method. Arguments are kept by the framework when
     * the fragment is recreated.
     */
    public static MethodsFragment newInstance(boolean showAeropressInverted) {
        MethodsFragment instance = new MethodsFragment();

        Bundle arguments = new Bundle();
        arguments.putBoolean(BUNDLE_SHOW_INVERTED_AEROPRESS, showAeropressInverted);
        instance.setArguments(arguments);

        return instance;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // Fails as soon as the fragment is attached, with a readable message, if the host
            // cannot receive method clicks.
            listener = (OnMethodItemClickListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnItemClickListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.activity_categories, null);


        mShowAeropressInverted = getArguments().getBoolean(BUNDLE_SHOW_INVERTED_AEROPRESS);

        mRecyclerView = view.findViewById(R.id.categories);
        loader = view.findViewById(R.id.loader);
        loader.setVisibility(View.VISIBLE);

        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new GridLayoutManager(getActivity(), 2);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Loads every row of the methods table sorted by name. The cursor is kept in a field
        // rather than closed here because the adapter reads from it after this method returns.
        data = ((ActivityState)getActivity()).getDb().query(
                "methods",
                MethodsContract.Methods.defaultProjections,
                null,
                null,
                null,
                null,
                "name ASC ");

        // Deferred to the view's message queue so that the RecyclerView has normally been laid out
        // when the adapter is built and getHeight() reports its real size instead of 0.
        mRecyclerView.post(
                new Runnable() {
                    @Override
                    public void run() {
                        mAdapter = new CategoriesCursorAdapter(getActivity(), data, mRecyclerView.getHeight(), listener, mShowAeropressInverted);
                        mRecyclerView.swapAdapter(mAdapter, true);
                        mRecyclerView.setAdapter(mAdapter);
                        mRecyclerView.refreshDrawableState();
                    }
                }
        );

        // Hidden right away: the query above ran synchronously, and the posted adapter setup runs
        // after this method returns.
        loader.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The rating prompt appears while the review preference is unset or true and getFinish()
        // is at least 3. "Never" resets the counter and turns the preference off, "Now" turns it
        // off. "Later" only resets the counter, so the prompt returns once getFinish() reaches 3
        // again.
        if (
            SharedPreferencesHelper.getBoolean(
                    getActivity(),
                    getResources().getString(R.string.pref_key_review), true)
            && FinishActivity.getFinish() >= 3
        ) {
            new MaterialDialog.Builder(getContext())

                    .title(R.string.dialog_rate_title)
                    .content(getString(R.string.dialog_rate))
                    .titleColor(getResources().getColor(R.color.black))
                    .contentColor(getResources().getColor(R.color.black))
                    .positiveText(R.string.dialog_now)
                    .negativeText(R.string.dialog_never)
                    .neutralText(R.string.dialog_later)
                    .positiveColor(getResources().getColor(R.color.midBrownColor2))
                    .negativeColor(getResources().getColor(R.color.midBrownColor2))
                    .neutralColor(getResources().getColor(R.color.midBrownColor2))
                    .onNegative(
                    new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            FinishActivity.resetFinish();
                            SharedPreferencesHelper.putBoolean(
                                    getActivity(),
                                    getResources().getString(R.string.pref_key_review),
                                    false
                            );
                        }
                    })
                    .onNeutral(
                    new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            FinishActivity.resetFinish();
                        }
                    })
                    .onPositive(
                    new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // Opens the store app's page for this package first; if no activity
                            // handles that URI, the catch opens the same page as a web link.
                            Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                            final int sdk = Build.VERSION.SDK_INT;
                            // Opens the store in a separate task that leaves no history entry
                            // behind.
                            goToMarket.addFlags(
                                    Intent.FLAG_ACTIVITY_NO_HISTORY |
                                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                            );
                            // Rated: as after "Never", the prompt does not show again.
                            SharedPreferencesHelper.putBoolean(
                                    getActivity(),
                                    getResources().getString(R.string.pref_key_review),
                                    false
                            );

                            try {
                                startActivity(goToMarket);
                            } catch (ActivityNotFoundException e) {
                                startActivity(
                                        new Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse("http://play.google.com/store/apps/details?id=" +
                                                        getActivity().getPackageName())
                                        )
                                );
                            }
                        }
                    })
                    .autoDismiss(true)
                    .cancelable(true)
                    .show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closes the cursor opened in onCreateView, which the adapter has been reading until now.
        data.close();
    }
}
