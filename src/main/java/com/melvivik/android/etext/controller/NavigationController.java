/*
 * Base activity that shows a stack of FragmentViewController screens in one container under a
 * custom title bar with back, option and progress controls. Subclasses supply the first screen
 * through getChildFragment. pushNavController swaps in a new controller; popNavController returns
 * to the one recorded as previous, or finishes at the bottom. navInternal and pushedViewCount,
 * which drives the back button, are carried across rotation in a private Stash. An up event
 * outside the window finishes the activity.
 */
package com.melvivik.android.etext.controller;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.util.Log;

import roboguice.activity.RoboActivity;

public abstract class NavigationController extends RoboActivity
{
    private Button optionButton;
    private TextView navControllerTitle;
    private ProgressBar navControllerProgressBar;
    private Button backButton;
    /**
     * Depth above the base screen; the back button shows only while it is above zero.
     */
    private int pushedViewCount;

    /**
     * The controller currently in the container; every push and pop replaces it.
     */
    protected FragmentViewController navInternal;
    
    
    protected abstract FragmentViewController getChildFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setResult(RESULT_OK);

        Window window = getWindow();
        // The custom title feature must be requested before setContentView and its layout set
        // after it, or the window rejects it.
        window.requestFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.navigation_activity_view);
        window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.navigation_activity_title);

        navControllerProgressBar = (ProgressBar) findViewById(R.id.navigation_controller_progress_bar);
        navControllerTitle = (TextView) findViewById(R.id.navigation_controller_title);
        backButton = (Button) findViewById(R.id.navigation_controller_back_button);
        backButton.setOnClickListener(backButtonClick);
        optionButton = (Button) findViewById(R.id.navigation_controller_option_button);

        Stash stash = (Stash) getLastNonConfigurationInstance();
        // A retained Stash restores the stack position without building a new child fragment.
        if (stash != null) {
        
            navInternal = stash.navInternal;
            pushedViewCount = stash.pushedViewCount;
            
        } else {

            // Only on a fresh start; the count begins at zero, so the back button starts hidden.
            addChildFragment();
            pushedViewCount = 0;
        
        }

        updateBackButton();
    }

    private class Stash {

        private FragmentViewController navInternal;
        private int pushedViewCount;

    }

    @Override
    public Object onRetainNonConfigurationInstance() {

        Stash stash = new Stash();
        stash.pushedViewCount = pushedViewCount;
        stash.navInternal = navInternal;

        return stash;
    }

    private void addChildFragment()
    {
        navInternal = getChildFragment();

        FragmentTransaction ft; 
        // If the fragment manager already has a fragment in the container, as after recreation
        // from saved state, that fragment is adopted as navInternal and the newly created child is
        // discarded.
        if (getFragmentManager().findFragmentById(R.id.navigation_controller_container) == null) {

            Log.d("Pearson NavigationController", "Adding base child fragment");
            ft = getFragmentManager().beginTransaction();
            ft.add(R.id.navigation_controller_container, navInternal);
            ft.commit();

        } else {

            Log.d("Pearson NavigationController", "Adding empty base fragment");
            navInternal = (FragmentViewController) getFragmentManager().findFragmentById(R.id.navigation_controller_container);
        
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outstate)
    {
        super.onSaveInstanceState(outstate);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private View.OnClickListener backButtonClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            popNavController();
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_UP) {
            // getLocationOnScreen overwrites both entries, so the window attribute values only
            // size the array.
            int[] location = new int[] {getWindow().getAttributes().x, getWindow().getAttributes().y};
            getWindow().getDecorView().getLocationOnScreen(location);
            // Finishes on an up event that falls outside the decor view's width and height.
            if (!isPointInsideView(location[0], location[1], getWindow().getDecorView().getWidth(), getWindow().getDecorView().getHeight(), (int)event.getX(), (int)event.getY())) this.finish();
        }
        return super.onTouchEvent(event);
    }

    /**
     * Replaces the current controller without adding the new one to the container, animating or
     * refreshing the back button, though the depth still grows by one.
     */
    public void silentPushNavController(FragmentViewController controller) {

        FragmentTransaction ft = getFragmentManager().beginTransaction();

        if (navInternal.isAdded()) ft.remove(navInternal);

        ft.commit();

        navInternal = controller;

        pushedViewCount++;
    }

    public void pushNavController(FragmentViewController controller)
    {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Animations are set before the remove and add so both operations use them.
        ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left);

        if (navInternal.isAdded()) ft.remove(navInternal);

        ft.add(R.id.navigation_controller_container, controller);
        navInternal = controller;
        ft.commit();

        pushedViewCount++;

        updateBackButton();
    }

    public void popNavController() {

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right);

        // A controller with no previous one is the base screen, so popping it closes the activity.
        if (navInternal.getPreviousController() != null) {
        
            // willPop runs while the controller is still current, before it is removed.
            navInternal.willPop();
        
            if (navInternal.isAdded()) ft.remove(navInternal);
            
            ft.add(R.id.navigation_controller_container, navInternal.getPreviousController());
            
            // The previous controller learns which controller it is returning from before it
            // becomes current.
            navInternal.getPreviousController().onDisplayFromPopped(navInternal);
            
            navInternal = navInternal.getPreviousController();

        } else {
        
            finish();
        }

        ft.commit();

        // Decremented on both branches, including when the activity finishes.
        pushedViewCount--;

        updateBackButton();

        // Each pop hides and disables the option button; the screen shown must call
        // setOptionButtonTitle or showOptionButton to bring it back.
        showOptionButton(false);
    }

    public void progressEnd()
    {
        navControllerProgressBar.setVisibility(View.GONE);
    }

    public void progressStart()
    {
        navControllerProgressBar.setVisibility(View.VISIBLE);
    }

    private void updateBackButton()
    {
        backButton.setVisibility(pushedViewCount > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    public FragmentViewController getNavInternal()
    {
        return navInternal;
    }

    public TextView getNavTextView()
    {
        return navControllerTitle;
    }

    public void setNavTitle(String title)
    {
        navControllerTitle.setText(title);
    }

    public void setOptionButtonTitle(String title)
    {
        // Setting a title also shows and enables the button.
        optionButton.setVisibility(View.VISIBLE);
        optionButton.setEnabled(true);
        optionButton.setText(title);
    }

    public void showOptionButton(boolean show)
    {
        optionButton.setEnabled(show);
        if (show) {
            optionButton.setVisibility(View.VISIBLE);
        } else {
            optionButton.setVisibility(View.INVISIBLE);
        }
    }

    public String getOptionButtonText()
    {
        // The button text must be a plain String, since a styled CharSequence would fail this
        // cast.
        return (String) optionButton.getText();
    }

    public void setOptionClickListener(View.OnClickListener listener)
    {
        optionButton.setOnClickListener(listener);
    }

    public void setBackButtonListener(View.OnClickListener listener)
    {
        backButton.setOnClickListener(listener);
    }

    private boolean isPointInsideView(int x, int y, int width, int height, int pointX, int pointY)
    {
        // The point is relative to the window, so only the size is compared
        return pointX >= 0 && pointX <= width && pointY >= 0 && pointY <= height;
    }
}
