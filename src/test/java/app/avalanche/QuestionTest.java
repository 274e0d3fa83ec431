package app.avalanche;

import android.os.Looper;
import android.widget.EditText;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.modules.ContributionFragment;
import de.alpstein.alpregio.HistorischesWeserbergland.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import static org.robolectric.Shadows.shadowOf;

/** A signed-in user asks a question from a tour page's questions preview; it reaches the server and the preview shows it. */
@RunWith(RobolectricTestRunner.class)
public class QuestionTest {
    private static final String TEXT = "Is the hut open in October?";
    @Test
    public void askedQuestionShowsInThePagesPreview() throws Exception {
        int port = testing.ReplacementServer.start(); // the manifest's port, which the app's repositories reach
        ActivityController<MainActivity> controller = testing.Screens.signedIn("demo", "demo1234", "showcase-app://ooi/1001");
        QuestionsFragment preview = testing.Screens.await(controller, QuestionsFragment.class, "Do you have a question? Ask the community.", "Ask a question");
        ContributionFragment editor = testing.Screens.opened(controller, () -> preview.requireView().findViewById(R.id.button_create_question).performClick(), ContributionFragment.class);
        ((EditText) editor.requireView().findViewById(R.id.edit_text_comment)).setText(TEXT);
        idle();
        editor.requireView().findViewById(R.id.button_left).performClick();
        String questions = "http://127.0.0.1:" + port + "/api/v2/contents/1001/related?type=questions";
        for (int i = 0; i < 200 && testing.ReplacementServer.http(questions, null, null).contains("\"numFound\":0"); i++) idle();
        if (testing.ReplacementServer.http(questions, null, null).contains("\"numFound\":0")) throw new AssertionError("the question did not reach the server");
        testing.Screens.await(controller, QuestionsFragment.class, TEXT); // the page's preview loads its questions again once the question is on the server
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100);
    }
}
