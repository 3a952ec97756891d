package com.ixravio.ion.error;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.ixravio.ion.common.R;
import com.ixravio.ion.log.Logger;

/**
 * A full-area error page (no connection or system error) laid over a container of the activity,
 * with a retry button. Retry goes to the activity when it is a {@link RetryListener}, else to the
 * views of the activity that are.
 */
public class IonErrorFragment extends Fragment {
    public static final String TAG = IonErrorFragment.class.getSimpleName();
    public static final String ERROR_KEY = "com.ixravio.ion.error.IonErrorFragment.ERROR_KEY";

    /**
     * Told when the user asks to retry what failed.
     */
    public interface RetryListener {
        void onRetry();
    }

    public static void showErrorFragment(FragmentActivity activity, IonError error) {
        showErrorFragment(activity, error, android.R.id.content);
    }

    /**
     * Shows the error page for the given error over the given container, replacing one already
     * shown.
     */
    public static void showErrorFragment(FragmentActivity activity, IonError error, int containerViewId) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (activity.isFinishing() || fragmentManager.isStateSaved()) {
            Logger.w(TAG, "not showing error fragment, activity is finishing or its state is saved");
            return;
        }
        IonErrorFragment fragment = new IonErrorFragment();
        Bundle arguments = new Bundle();
        arguments.putString(ERROR_KEY, error.name());
        fragment.setArguments(arguments);
        Fragment shown = fragmentManager.findFragmentByTag(TAG);
        if (shown != null) {
            fragmentManager.beginTransaction().remove(shown).commit();
        }
        fragmentManager.beginTransaction().add(containerViewId, fragment, TAG).commit();
    }

    public static void removeErrorFragment(FragmentActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        Fragment shown = fragmentManager.findFragmentByTag(TAG);
        if (shown != null && !fragmentManager.isStateSaved()) {
            fragmentManager.beginTransaction().remove(shown).commit();
        }
    }

    public IonError getError() {
        Bundle arguments = getArguments();
        return arguments == null ? IonError.SYSTEM_ERROR : IonError.valueOf(arguments.getString(ERROR_KEY, IonError.SYSTEM_ERROR.name()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ion_error_fragment, container, false);
        IonError error = getError();
        ((TextView) view.findViewById(R.id.ion_error_title)).setText(error == IonError.NO_CONNECTION ? R.string.ion_error_no_connection_title
                : R.string.ion_error_system_title);
        ((TextView) view.findViewById(R.id.ion_error_message)).setText(error == IonError.NO_CONNECTION ? R.string.ion_error_no_connection_message
                : R.string.ion_error_system_message);
        view.findViewById(R.id.ion_error_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retry();
            }
        });
        return view;
    }

    /**
     * Hands the retry to the activity, or to the activity's views, that listen for it.
     */
    public void retry() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (activity instanceof RetryListener) {
            ((RetryListener) activity).onRetry();
        } else {
            retry(activity.getWindow().getDecorView());
        }
    }

    private void retry(View view) {
        if (view instanceof RetryListener) {
            ((RetryListener) view).onRetry();
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                retry(group.getChildAt(i));
            }
        }
    }
}
