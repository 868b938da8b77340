/*
 * Builds one collapsible panel for a list of rules: a tappable top block with a bold title and a
 * muted status line, and a body holding a multi-line editor plus a button that lets the editor
 * grow past four lines. The constructor wires three paths into refresh: tapping the top block
 * flips the section open or shut, the button flips the line limit, and every edit to the editor
 * recounts the rules. Both taps also run the caller's click callback after the state has changed,
 * so the caller can read isSectionOpen and isExpanded and store them.
 */
package dev.aldefen.app;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** One section of exception rules: a header that opens it and an editor that can stay short. */
final class CollapsibleRules extends LinearLayout {
    /**
     * Line cap while the editor is collapsed; expanding lifts it to Integer.MAX_VALUE.
     */
    private static final int SHORT_LINES = 4;
    final EditText editor;
    final LinearLayout body;
    private final TextView header, state;
    private final Button expand;
    private final String summary;
    private final Runnable click;
    /**
     * The section starts open and the editor starts collapsed; the constructor applies the
     * collapsed cap through setExpanded(false).
     */
    private boolean open = true, expanded;

    CollapsibleRules(Context context, String title, String summary, String hint, Runnable click) {
        super(context);
        this.summary = summary;
        this.click = click;
        setOrientation(VERTICAL);
        setBackground(FieldTerminal.surface(context, FieldTerminal.PANEL, FieldTerminal.LINE, 7));
        int pad = FieldTerminal.dp(context, 10);
        LinearLayout top = new LinearLayout(context);
        top.setOrientation(VERTICAL);
        top.setPadding(pad, pad, pad, pad);
        top.setOnClickListener(view -> { setSectionOpen(!open); click.run(); });
        addView(top);
        header = new TextView(context);
        header.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        header.setTextColor(FieldTerminal.INK);
        header.setTextSize(14);
        header.setText(title);
        top.addView(header);
        state = new TextView(context);
        state.setTypeface(Typeface.MONOSPACE);
        state.setTextColor(FieldTerminal.MUTED);
        state.setTextSize(12);
        top.addView(state);
        body = new LinearLayout(context);
        body.setOrientation(VERTICAL);
        body.setPadding(pad, 0, pad, pad);
        addView(body);
        editor = new EditText(context);
        editor.setHint(hint);
        editor.setTypeface(Typeface.MONOSPACE);
        editor.setTextSize(15);
        editor.setTextColor(FieldTerminal.INK);
        editor.setHintTextColor(FieldTerminal.MUTED);
        editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editor.setSingleLine(false);
        editor.setMinLines(3);
        editor.setGravity(Gravity.TOP);
        editor.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        body.addView(editor);
        expand = new Button(context);
        expand.setAllCaps(false);
        expand.setTypeface(Typeface.MONOSPACE);
        expand.setTextColor(FieldTerminal.MUTED);
        expand.setBackground(FieldTerminal.key(context, false));
        expand.setOnClickListener(view -> { setExpanded(!expanded); click.run(); });
        body.addView(expand, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        editor.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void afterTextChanged(Editable s) { refresh(); }
        });
        // Runs only after the button exists, since setExpanded sets its label, and refresh needs
        // the state view already created.
        setExpanded(false);
        refresh();
    }

    void setSectionOpen(boolean value) {
        open = value;
        // GONE rather than INVISIBLE, so a closed section takes no space; refresh then swaps the
        // arrow in the status line.
        body.setVisibility(open ? VISIBLE : GONE);
        refresh();
    }

    boolean isSectionOpen() { return open; }

    void setExpanded(boolean value) {
        expanded = value;
        editor.setMaxLines(expanded ? Integer.MAX_VALUE : SHORT_LINES);
        expand.setText(expanded ? "Свернуть" : "Показать все строки");
    }

    boolean isExpanded() { return expanded; }

    /** The header names the section and how many rules its editor holds. */
    void refresh() {
        // Counts non-blank lines: for "a\n\n  b" the split gives three parts, the blank one is
        // skipped, and the status reads "▾ " + summary + " · 2". An empty editor splits to one
        // empty part, so the count stays 0 and the suffix is dropped.
        int count = 0;
        for (String line : editor.getText().toString().split("\n")) if (!line.trim().isEmpty()) count++;
        state.setText((open ? "▾ " : "▸ ") + summary + (count == 0 ? "" : " · " + count));
    }
}
