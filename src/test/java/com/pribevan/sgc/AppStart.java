/*
 * Makes the game's login call, brings up the login activity it started, prints each message
 * delivered to the game and the visible buttons of the fragment in the SDK content container, then
 * draws the window's decor view into a bitmap and writes it as a PNG. NATIVE graphics mode makes
 * that drawing produce real pixels.
 */
package com.pribevan.sgc;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import vn.pelsabex.sdk.AppTestCase;
import vn.pelsabex.sdk.login.ESMainActivity;

/**
 * The README's start command (mvn -q test -Dtest=AppStart): launches MainActivity as Android
 * does, against the REST stand-in, makes the game's login() call, prints what reached the game
 * and which screen shows, and saves that screen as target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestCase {

    @Test
    public void run() throws IOException {
        // Prints the REST server's address so the run shows which backend answered.
        System.out.println("REST stand-in: " + server.url());
        game.login();
        waitFor(() -> true);
        ESMainActivity screen = next(game, ESMainActivity.class);
        waitFor(() -> true);
        // Each message has three parts, printed as target.method(argument).
        for (String[] m : UnityPlayer.messages) {
            System.out.println("to game: " + m[0] + "." + m[1] + "(" + m[2] + ")");
        }
        // The fragment in the content container; if none were shown, the getClass call below would
        // throw.
        Fragment shown = screen.getSupportFragmentManager().findFragmentById(vn.pelsabex.sdk.R.id.content);
        System.out.println("screen: " + screen.getClass().getSimpleName() + " showing " + shown.getClass().getSimpleName()
                + ", buttons " + buttons(shown.getView()));
        View root = screen.getWindow().getDecorView();
        // Sized to the decor view; a zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/screen.png");
    }

    /**
     * Depth-first walk that collects the text of each Button in child order; isShown also skips
     * buttons under hidden ancestors, and a null or other view adds nothing.
     */
    private static List<String> buttons(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(buttons(((ViewGroup) view).getChildAt(i)));
        } else if (view instanceof Button && view.isShown()) {
            texts.add(((Button) view).getText().toString());
        }
        return texts;
    }
}
