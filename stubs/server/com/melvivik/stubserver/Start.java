// The app's start (run it with: mvn -B -q test -Dtest=Start): runs the stub web service on this
// machine and the app under Robolectric, from its launcher activity. It saves the login screen to
// target/start-login.png, signs in as the student, saves the bookshelf to target/start-bookshelf.png
// and prints the text on each screen. Its name is outside surefire's test patterns, so the test
// run leaves it out.
package com.melvivik.stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.StubServerRule;
import com.melvivik.android.etext.controller.HomeActivity;
import com.melvivik.android.etext.controller.LoginActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void start() throws Exception {
        System.out.println("Stub web service at " + server.server().getBaseUrl());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        show(login, "target/start-login.png");

        ((EditText) login.findViewById(R.id.login_usernameField)).setText("student");
        ((EditText) login.findViewById(R.id.login_passwordField)).setText("reader1");
        login.findViewById(R.id.login_submitButton).performClick();
        for (int i = 0; i < 300 && shadowOf(login).peekNextStartedActivity() == null; i++)
            idle();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, shadowOf(login).getNextStartedActivity())
                .setup().get();
        // the shelf, then each cover from the server in place of the placeholder
        GridView shelf = home.findViewById(R.id.bookshelf_grid);
        Drawable.ConstantState placeholder = home.getDrawable(R.drawable.temp_book_icon).getConstantState();
        for (int i = 0; i < 500 && (shelf.getChildCount() == 0 || shows(shelf, placeholder)); i++)
            idle();
        show(home, "target/start-bookshelf.png");
    }

    private static boolean shows(GridView shelf, Drawable.ConstantState placeholder) {
        for (int i = 0; i < shelf.getChildCount(); i++) {
            ImageView cover = shelf.getChildAt(i).findViewById(R.id.bookshelf_book_cell_image);
            if (cover.getDrawable().getConstantState() == placeholder)
                return true;
        }
        return false;
    }

    private static void idle() throws InterruptedException {
        Thread.sleep(20);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** Saves the activity's window as a PNG and prints the text shown on it. */
    private static void show(Activity activity, String file) throws IOException {
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + file + ")");
        print(window);
    }

    private static void print(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
