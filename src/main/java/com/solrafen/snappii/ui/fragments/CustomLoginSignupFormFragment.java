/*
 * Shows one form from the app config, chosen by the control id passed to create, inside the base
 * fragment layout. Each time the view is created, the form view is built, given its behaviour and
 * run, and then given a fresh value keyed by that id. The fragment's resume, pause and
 * destroy-view events are forwarded to the form view.
 */
package com.solrafen.snappii.ui.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.ui.view.form.FormBehaviourConfig;
import com.solrafen.snappii.ui.view.form.FormValueDatabaseInteractor;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.values.SFormValue;

/**
 * Shows the app's own login or sign-up form (by its control id) over the current screen.
 */
public class CustomLoginSignupFormFragment extends Fragment {
    private static final String FORM_ID = "formId";

    private FormView formView;

    /**
     * The id travels in the arguments bundle, so it is still there when the framework recreates
     * the fragment with its no-argument constructor.
     */
    public static CustomLoginSignupFormFragment create(String formId) {
        Bundle arguments = new Bundle();
        arguments.putString(FORM_ID, formId);
        CustomLoginSignupFormFragment fragment = new CustomLoginSignupFormFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.base_fragment, container, false);
        formView = (FormView) root.findViewById(R.id.form_view);
        String formId = getArguments().getString(FORM_ID);
        Control control = SnappiiApplication.getConfig().getControlById(formId);
        formView.initView(control, new FormValueDatabaseInteractor(getActivity().getApplicationContext()));
        // The behaviour, with needCalcDefault on, is set before performBehaviour runs it, and only
        // after that does the form receive its empty value.
        FormBehaviourConfig behaviour = new FormBehaviourConfig();
        behaviour.needCalcDefault = true;
        formView.setBehaviourConfig(behaviour);
        formView.performBehaviour();
        // A new value is created on every view creation, so the form starts empty each time.
        formView.setValue(new SFormValue(formId));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        formView.onResume();
    }

    @Override
    public void onPause() {
        // The form view pauses before the fragment does, the reverse of onResume, which forwards
        // after super.
        formView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        formView.onDestroyView();
        // The reference is dropped with the view, so the fragment does not keep the destroyed view
        // alive.
        formView = null;
        super.onDestroyView();
    }
}
