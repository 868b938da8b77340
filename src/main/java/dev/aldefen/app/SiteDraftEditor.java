/*
 * Sends every line of a site-rule editor to Mobile.analyzeSites as a JSON array, colours each line
 * the engine reports with a Mark span, and builds a one-line summary naming the bad line numbers
 * and the first error message.
 */
package dev.aldefen.app;

import android.text.Editable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;

import dev.aldefen.mobile.Mobile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/** Marks the site rules that the engine's grammar refuses. */
final class SiteDraftEditor {
    static final int ERROR = 0xffff8989;

    private SiteDraftEditor() {}

    /** Only these spans are ours to clear. */
    private static final class Mark extends ForegroundColorSpan {
        Mark() { super(ERROR); }
    }

    /** Returns "" when every line is valid, else a line naming the bad lines. */
    static String highlight(EditText editor) throws Exception {
        Editable text = editor.getText();
        // Only Mark spans are removed, so spans of other kinds on the same text survive each pass.
        for (Mark mark : text.getSpans(0, text.length(), Mark.class)) text.removeSpan(mark);
        // The -1 limit keeps trailing empty lines, so index i matches the engine's answer and the
        // offset walk stays aligned with the editor text.
        String[] lines = text.toString().split("\n", -1);
        JSONArray answer = new JSONArray(Mobile.analyzeSites(new JSONArray(lines).toString()));
        List<String> bad = new ArrayList<>();
        String first = "";
        int start = 0;
        for (int i = 0; i < lines.length; i++) {
            String error = answer.optString(i);
            if (!error.isEmpty()) {
                if (bad.isEmpty()) first = error;
                bad.add(Integer.toString(i + 1));
                text.setSpan(new Mark(), start, start + lines[i].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // The extra 1 steps over the newline: for "a\nbb" the second line starts at offset 2.
            start += lines[i].length() + 1;
        }
        if (bad.isEmpty()) return "";
        return (bad.size() == 1 ? "Ошибка в строке " : "Ошибки в строках ") + String.join(", ", bad)
                + ": " + first + "\n";
    }
}
