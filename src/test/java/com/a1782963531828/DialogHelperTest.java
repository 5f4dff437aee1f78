/*
 * Drives DialogHelper's dialogs on a launched activity the way a user would, pressing buttons and
 * picking rows through LaunchedApp's helpers, and checks what each callback receives. Every answer
 * goes into one list in call order, so a single assertion covers confirm, cancel, trimmed input
 * and list choice. The progress test checks that a second show reuses the dialog already on screen
 * and only changes its message.
 */
package com.a1782963531828;

import static com.a1782963531828.LaunchedApp.press;
import static com.a1782963531828.LaunchedApp.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.a1782963531828.util.DialogHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogHelperTest {

    /**
     * JUnit builds a fresh instance for each test method, so each test gets its own launched
     * activity and an empty answers list.
     */
    private final DialogHelper dialogs = new DialogHelper(new LaunchedApp().activity);
    private final List<String> answers = new ArrayList<>();

    @Test
    public void confirmAndInputDialogsAnswerTheirCaller() {
        // Both outcomes share one callback, which writes "yes" or "no" so the order of the two
        // presses shows in the list.
        DialogHelper.ConfirmCallback confirm = new DialogHelper.ConfirmCallback() {
            public void onConfirm() { answers.add("yes"); }
            public void onCancel() { answers.add("no"); }
        };
        dialogs.showConfirmDialog("删除", "确定删除?", confirm);
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        dialogs.showConfirmDialog("删除", "确定删除?", confirm);
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);

        dialogs.showInputDialog("名称", "输入名称", answers::add);
        // The padding has to be trimmed off: the expected answer is "Ann".
        views(ShadowDialog.getLatestDialog(), EditText.class).get(0).setText("  Ann  ");
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);

        dialogs.showInfoListDialog("列表", new String[] {"a", "b"}, (index, item) -> answers.add(index + item));
        // Position 1 picks "b", and the callback adds the index and then the item, giving "1b".
        LaunchedApp.pick(ShadowDialog.getLatestDialog(), 1);

        assertEquals(List.of("yes", "no", "Ann", "1b"), answers);
    }

    @Test
    public void progressDialogIsReplacedNotStacked() {
        dialogs.showProgressDialog("下载中");
        Dialog progress = ShadowDialog.getLatestDialog();
        dialogs.showProgressDialog("解压中");

        // The latest dialog is still the first one, so the second call updated it instead of
        // opening another on top.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertEquals("解压中", ((TextView) progress.findViewById(android.R.id.message)).getText().toString());
        dialogs.dismissProgressDialog();
        // dismissProgressDialog closes that same instance.
        assertFalse(progress.isShowing());
    }
}
