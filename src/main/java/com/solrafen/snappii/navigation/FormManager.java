/*
 * Keeps a stack of form nodes per tab index and shows the current tab's top node by replacing the
 * fragment in the attached container. Pushing and popping change the stack first, then build a
 * fresh FormFragment whose arguments say which form, how it was entered and left, its saved view
 * state and any result. Before moving away from a form, the visible fragment's state is saved into
 * the top node so that form can be restored later. attach must be called before anything is shown;
 * with no fragment manager, stacks still change but nothing is displayed. The public methods that
 * read or change the stacks are synchronized, and fragment replacement is always done on the main
 * thread.
 */
package com.solrafen.snappii.navigation;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.solrafen.snappii.ui.fragments.FormFragment;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.values.SFormValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * The app's form navigation: one stack of forms per tab. The top form of the current tab is shown as a
 * {@link FormFragment} in the container of the attached activity, with the arguments it reads
 * (controlId, action_to, action_from, navigationDirection, mainSaveState, start_arguments, formResult,
 * returned_start_arguments).
 */
public class FormManager {
    /**
     * Keys are tab indexes; element 0 of each list is the tab's root form and the last element is
     * the form on screen.
     */
    private final Map<Integer, List<Node>> tabs = new HashMap<>();
    /**
     * Used to move fragment transactions onto the main thread when navigation is called from
     * another thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * -1 until the first changeTab; a push before that stores its stack under -1.
     */
    private int currentTab = -1;
    /**
     * Null while detached; saveCurrentState and show both check it and then do nothing.
     */
    private FragmentManager fragmentManager;
    private int containerId;

    public synchronized void attach(Activity activity, int containerViewId) {
        fragmentManager = activity.getFragmentManager();
        containerId = containerViewId;
    }

    public synchronized void detach() {
        fragmentManager = null;
    }

    public synchronized void clear() {
        tabs.clear();
        currentTab = -1;
    }

    /**
     * Shows the tab whose root form is controlId, at the form where it was left.
     */
    public synchronized void changeTab(int tabIndex, String controlId) {
        // Runs before currentTab changes so the fragment's state is stored in the tab being left,
        // not the one being entered.
        saveCurrentState();
        currentTab = tabIndex;
        List<Node> stack = tabs.get(tabIndex);
        // A tab with no stack, or whose root is a different form, is rebuilt from scratch,
        // discarding any deeper forms it held.
        if (stack == null || !stack.get(0).value.getControlId().equals(controlId)) {
            stack = new ArrayList<>();
            stack.add(new Node(new SFormValue(controlId), NavigationAction.CHANGE_TAB, null, false));
            tabs.put(tabIndex, stack);
            // A fresh root goes forward; a kept stack is shown at its last form as a backward move
            // so it reads its saved state.
            show(stack.get(0), NavigationAction.CHANGE_TAB, Direction.FORWARD, null);
        } else {
            show(top(), NavigationAction.CHANGE_TAB, Direction.BACKWARD, null);
        }
    }

    public synchronized SFormValue getCurrentValue() {
        Node top = top();
        return top == null ? null : top.value;
    }

    public synchronized int getCurrentTabSize() {
        List<Node> stack = tabs.get(currentTab);
        return stack == null ? 0 : stack.size();
    }

    public void pushForm(SFormValue formValue) {
        pushForm(formValue, NavigationAction.DEFAULT, null);
    }

    public void pushForm(SFormValue formValue, NavigationAction action) {
        pushForm(formValue, action, null);
    }

    /**
     * The plain pushes set forResult to false, so popping these forms never returns a value to the
     * form below.
     */
    public void pushForm(SFormValue formValue, NavigationAction action, Bundle startArguments) {
        push(new Node(formValue, action, startArguments, false));
    }

    public void pushFormForResult(SFormValue formValue, NavigationAction action) {
        pushFormForResult(formValue, action, null);
    }

    /**
     * Marks the node so that popForm with save set hands the popped form's value back.
     */
    public void pushFormForResult(SFormValue formValue, NavigationAction action, Bundle startArguments) {
        push(new Node(formValue, action, startArguments, true));
    }

    /**
     * Goes back from the current form; a form opened for result hands formValue to the form below when save is set.
     */
    public synchronized void popForm(SFormValue formValue, boolean save) {
        List<Node> stack = tabs.get(currentTab);
        // The root form of a tab is never popped; with one form or none, only a warning is logged.
        if (stack == null || stack.size() < 2) {
            Timber.w("Nothing to go back to from %s", formValue.getControlId());
            return;
        }
        // Example: stack [A, B] with B opened for result; popForm(v, true) removes B, stores v in
        // B, then shows A with formResult v, returned_start_arguments from B and action_from set
        // to B's action.
        Node popped = stack.remove(stack.size() - 1);
        // The removed node itself serves as the result carrier, so its value is replaced by the
        // form value being returned.
        Node result = popped.forResult && save ? popped : null;
        if (result != null) {
            result.value = formValue;
        }
        show(top(), popped.action, Direction.BACKWARD, result);
    }

    public synchronized void backToRootForm() {
        List<Node> stack = tabs.get(currentTab);
        if (stack == null || stack.size() < 2) {
            return;
        }
        // Taken before trimming: for [A, B, C], A is shown with action_from set to C's action.
        NavigationAction actionFrom = stack.get(stack.size() - 1).action;
        while (stack.size() > 1) {
            stack.remove(stack.size() - 1);
        }
        show(top(), actionFrom, Direction.BACKWARD, null);
    }

    /**
     * Both pushForm variants and pushFormForResult end here; it creates the tab's stack if
     * missing, saves the leaving form's state, and shows the new node going forward.
     */
    private synchronized void push(Node node) {
        List<Node> stack = tabs.get(currentTab);
        if (stack == null) {
            stack = new ArrayList<>();
            tabs.put(currentTab, stack);
        }
        saveCurrentState();
        // action_from is the action that opened the form being left, or null when the new form is
        // the first on the stack.
        NavigationAction actionFrom = stack.isEmpty() ? null : stack.get(stack.size() - 1).action;
        stack.add(node);
        show(node, actionFrom, Direction.FORWARD, null);
    }

    private Node top() {
        List<Node> stack = tabs.get(currentTab);
        return stack == null || stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /**
     * Only a FormFragment that still has a view is asked for its state; otherwise the top keeps
     * any state saved before.
     */
    private void saveCurrentState() {
        Node top = top();
        if (top == null || fragmentManager == null) {
            return;
        }
        Fragment fragment = fragmentManager.findFragmentById(containerId);
        if (fragment instanceof FormFragment && fragment.getView() != null) {
            top.state = ((FormFragment) fragment).getFormState();
        }
    }

    /**
     * Builds the new fragment's arguments from the node and the move, then replaces the
     * container's fragment under the tag "mainFragment".
     */
    private void show(Node node, NavigationAction actionFrom, Direction direction, Node result) {
        final Bundle arguments = new Bundle();
        arguments.putString("controlId", node.value.getControlId());
        arguments.putSerializable("action_to", node.action);
        arguments.putSerializable("action_from", actionFrom);
        arguments.putSerializable("navigationDirection", direction);
        // Only set when state was saved before, so a form pushed for the first time opens without
        // it.
        if (node.state != null) {
            arguments.putSerializable("mainSaveState", node.state);
        }
        if (node.startArguments != null) {
            arguments.putBundle("start_arguments", node.startArguments);
        }
        if (result != null) {
            arguments.putSerializable("formResult", result.value);
            arguments.putBundle("returned_start_arguments", result.startArguments);
        }
        // Copied to locals so a posted transaction still targets the manager and container
        // captured here, even if detach or attach runs before it.
        final FragmentManager manager = fragmentManager;
        final int container = containerId;
        if (manager == null) {
            return;
        }
        Runnable replace = new Runnable() {
            @Override
            public void run() {
                FormFragment fragment = new FormFragment();
                fragment.setArguments(arguments);
                // commitAllowingStateLoss lets the replace go through even after the activity has
                // saved its state, at the cost that such a change may not be restored with it.
                manager.beginTransaction().replace(container, fragment, "mainFragment").commitAllowingStateLoss();
            }
        };
        // The replace runs at once on the main thread and is posted to the main looper from any
        // other thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            replace.run();
        } else {
            mainHandler.post(replace);
        }
    }

    /**
     * One entry on a tab's stack: the form's value, how it was entered, its start arguments,
     * whether it returns a result, and its last saved view state.
     */
    private static class Node {
        /**
         * Not final because popForm overwrites it with the value a form returns.
         */
        SFormValue value;
        final NavigationAction action;
        final Bundle startArguments;
        final boolean forResult;
        /**
         * Filled by saveCurrentState when another form or tab is shown, then sent back as
         * mainSaveState when this node is shown again.
         */
        FormView.State state;

        Node(SFormValue value, NavigationAction action, Bundle startArguments, boolean forResult) {
            this.value = value;
            this.action = action;
            this.startArguments = startArguments;
            this.forResult = forResult;
        }
    }
}
