/*
 * The constructor builds one row per item plus a Close button and fills them with update().
 * refresh() asks TGSDKAD again whether each SDK can show and redraws. A tap on a row marked ready
 * dismisses the dialog and shows the scene through that SDK. Every dismissal, including the one
 * before such a show, calls the listener's onClose.
 */
package com.ixderia.sgsdk.tgsdklib.testsuite;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixderia.sgsdk.tgsdklib.ad.TGSDKAD;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog that lists each SDK of a scene, with whether its params are set and whether it can show;
 * refreshed when an ad loads. A tap on a ready SDK shows the scene through it.
 */
public class TestSuiteView {
    public interface TestSuiteViewListener {
        void onClose();
    }

    private final String scene;
    private final List<TestSuiteItem> items;
    /**
     * Row i belongs to item i; update depends on both lists keeping the same order and size.
     */
    private final List<TextView> rows = new ArrayList<TextView>();
    private final Dialog dialog;
    private TestSuiteViewListener listener = null;

    public TestSuiteView(final Activity activity, final String scene, List<TestSuiteItem> items) {
        this.scene = scene;
        this.items = items;
        dialog = new Dialog(activity);
        dialog.setTitle("Test: " + scene);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        for (final TestSuiteItem item : items) {
            TextView row = new TextView(activity);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rows not ready at the last refresh ignore taps.
                    if (item.couldShow) {
                        // Dismissed before the show, so onClose runs first.
                        dialog.dismiss();
                        TGSDKAD.getInstance().show(activity, scene, item.name);
                    }
                }
            });
            rows.add(row);
            list.addView(row);
        }
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        list.addView(close);
        dialog.setContentView(list);
        // Runs for the Close button, a tap on a ready row, or a cancel.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (listener != null) {
                    listener.onClose();
                }
            }
        });
        // Fills the rows from the flags passed in, before any refresh.
        update();
    }

    public TestSuiteView show() {
        dialog.show();
        return this;
    }

    public void setListener(TestSuiteViewListener listener) {
        this.listener = listener;
    }

    public void refresh() {
        // Writes the new flags into the caller's item objects.
        for (TestSuiteItem item : items) {
            item.couldShow = TGSDKAD.getInstance().couldShow(scene, item.name);
        }
        update();
    }

    private void update() {
        for (int i = 0; i < items.size(); i++) {
            TestSuiteItem item = items.get(i);
            TextView row = rows.get(i);
            // For example "x  params: OK  ready: no".
            row.setText(item.name + "  params: " + (item.inited ? "OK" : "missing")
                    + "  ready: " + (item.couldShow ? "yes" : "no"));
            // Green for ready, red otherwise.
            row.setTextColor(item.couldShow ? Color.rgb(0, 128, 0) : Color.rgb(176, 0, 0));
        }
    }
}
