/*
 * Provides a rich-text editing panel: a toolbar over a WriterEditText whose Spannable text carries
 * style, color, alignment, bullet and link spans. Every toolbar click first copies the editor's
 * selection, ordered so start <= end, into mSelectionStart/mSelectionEnd, and every handler then
 * works on that saved range rather than on the live selection. toggleOrRemoveStyle removes
 * matching spans over the range, re-adds the parts that lie outside it, and adds a new span when
 * toggling on. Link creation either prompts for a web address or starts a file or note picker
 * through the host activity, whose result later comes back through createLink. _bTextModified
 * records both typing and span changes for the host to read and reset.
 */
package com.melsalin.droid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.melsalin.App;
import com.melsalin.FileDialog;
import com.melsalin.LogBuffer;
import com.melsalin.NoteSelectDialog;
import com.melsalin.PromptDialog;
import com.melsalin.R;
import com.melsalin.TextPaneActivity;
import com.melsalin.TreeTextPaneActivity;
import com.melsalin.ui.AmbilWarnaDialog;

/**
 * The SelectionChangedListener callback is left empty, so the saved selection changes only through
 * rememberSelection, setSelection, resetSelection and expandToParagraphBorders.
 */
public class DroidWriter extends LinearLayout implements SelectionChangedListener {

    private static final String TAG = "DroidWriter";

    /**
     * Found by id in the inflated layout; every span read and write in this class goes through its
     * getText().
     */
    private WriterEditText editor;
    private Toolbar toolbarEdit;
    /**
     * Set by the text watcher on each edit and set directly by the style, color and link methods;
     * only setTextModified clears it.
     */
    private boolean _bTextModified = false;

    // selection in the text
    //
    public int mLastTextColor = 0xFF000000;
    /**
     * Together with mLastTextColor above, these are the start colors shown by the two color
     * pickers and are replaced after each OK. They are Android ARGB ints, so 0xFFFFFFFF is opaque
     * white.
     */
    public int mLastTextBkgColor = 0xFFFFFFFF;
    /**
     * A value of -1 means no selection has been remembered yet, and somethingSelected and
     * onLinkFollow both test for it. After rememberSelection the value is always <= mSelectionEnd.
     */
    private int mSelectionStart = -1;
    private int mSelectionEnd = -1;
    /**
     * Set by the host to receive link targets; followLink does nothing while it is null.
     */
    public FollowLinkInterface mFollowLink = null;

    // styles
    //
    private static final int STYLE_BOLD = 0;
    private static final int STYLE_ITALIC = 1;
    private static final int STYLE_UNDERLINED = 2;
    /**
     * The three alignment codes each map to one Layout.Alignment value. The toolbar handlers
     * remove the other two before toggling the chosen one, so a range ends up with one alignment
     * at most.
     */
    private static final int STYLE_ALIGN_NORMAL = 3;
    private static final int STYLE_ALIGN_CENTER = 4;
    private static final int STYLE_ALIGN_OPPOSITE = 5;
    private static final int STYLE_STRIKETHROUGH = 6;
    /**
     * In toggleOrRemoveStyle the color codes only strip colors and never add a span, whatever
     * bToggle says; new colors are added by the color picker callbacks.
     */
    private static final int STYLE_COLOR_TEXT = 7;
    private static final int STYLE_COLOR_BKG = 8;
    private static final int STYLE_BULLET = 20;

    /**
     * Called by followLink with the URL of the first link found under the saved selection.
     */
    public interface FollowLinkInterface {
        void onLinkClicked(String strUrl);
    };


    /**
     * Delegates with null attributes, for creation from code rather than from XML.
     */
    public DroidWriter(Context context){
        this(context, null);
    }

    /**
     * The context must be an AppCompatActivity, because the cast below throws ClassCastException
     * otherwise. The layout is inflated with attachToRoot true, so the toolbar and the editor
     * become children of this view and findViewById can reach them.
     */
    public DroidWriter(Context context, AttributeSet attrs ){
        super(context, attrs);

        LayoutInflater li = ((AppCompatActivity)getContext()).getLayoutInflater();
        li.inflate(R.layout.writer_layout, this, true);

        toolbarEdit = (Toolbar)findViewById(R.id.toolbar1);

        // Set an OnMenuItemClickListener to handle menu item clicks
        toolbarEdit.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            // Each menu click snapshots the selection first, so every case below sees the same
            // ordered start/end pair, including the dialogs whose callbacks run later.
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                rememberSelection();

                // Handle the menu item
                switch(item.getItemId()){
                    case R.id.BoldToggle:
                        // do bold
                        //
                        LogBuffer.getInstance().Log(TAG, "bold toggle");
                        // The toggle flag is true here: an existing bold span over the range turns
                        // bold off, otherwise bold is added.
                        toggleOrRemoveStyle(STYLE_BOLD, mSelectionStart, mSelectionEnd, true);
                        break;
                    case R.id.ItalicsToggle:
                        // do italics
                        //
                        LogBuffer.getInstance().Log(TAG, "italic toggle");
                        toggleOrRemoveStyle(STYLE_ITALIC, mSelectionStart, mSelectionEnd, true);
                        break;
                    case R.id.UnderlineToggle:
                        // do underline
                        //
                        LogBuffer.getInstance().Log(TAG, "underline toggle");
                        toggleOrRemoveStyle(STYLE_UNDERLINED, mSelectionStart, mSelectionEnd, true);
                        break;
                    case R.id.StrikethroughToggle:
                        LogBuffer.getInstance().Log(TAG, "strikethrough toggle");
                        toggleOrRemoveStyle(STYLE_STRIKETHROUGH, mSelectionStart, mSelectionEnd, true);
                        break;
                    case R.id.TextColor:
                        LogBuffer.getInstance().Log(TAG, "text color");
                        showTextColorPopup();
                        break;
                    case R.id.TextBkgColor:
                        LogBuffer.getInstance().Log(TAG, "text bkg color");
                        showTextBkgColorPopup();
                        break;
                    case R.id.ClearFormatting:
                        LogBuffer.getInstance().Log(TAG, "clear formatting");
                        // Clears character styles and colors only; alignment, bullets and links
                        // are left on the text.
                        removeAllStyles();
                        break;
                    case R.id.AlignNormalToggle:
                        LogBuffer.getInstance().Log(TAG, "align left toggle");
                        // Widens the saved range to whole paragraphs before the alignment spans
                        // are touched, so an alignment never starts or ends inside a line.
                        expandToParagraphBorders();
                        // Passing false removes center and opposite alignment from the range
                        // without adding them; only the final call, with true, may add a span.
                        toggleOrRemoveStyle(STYLE_ALIGN_CENTER, mSelectionStart, mSelectionEnd, false);
                        toggleOrRemoveStyle(STYLE_ALIGN_OPPOSITE, mSelectionStart, mSelectionEnd, false);
                        toggleOrRemoveStyle(STYLE_ALIGN_NORMAL, mSelectionStart, mSelectionEnd, true);
                        break;
                    case R.id.AlignCenterToggle:
                        LogBuffer.getInstance().Log(TAG, "align center toggle");
                        expandToParagraphBorders();
                        toggleOrRemoveStyle(STYLE_ALIGN_NORMAL, mSelectionStart, mSelectionEnd, false);
                        toggleOrRemoveStyle(STYLE_ALIGN_OPPOSITE, mSelectionStart, mSelectionEnd, false);
                        toggleOrRemoveStyle(STYLE_ALIGN_CENTER, mSelectionStart, mSelectionEnd, true);
                        break;
                    case R.id.AlignOppositeToggle:
                        LogBuffer.getInstance().Log(TAG, "align right toggle");
                        expandToParagraphBorders();
                        toggleOrRemoveStyle(STYLE_ALIGN_NORMAL, mSelectionStart, mSelectionEnd, false);
                        toggleOrRemoveStyle(STYLE_ALIGN_CENTER, mSelectionStart, mSelectionEnd, false);
                        toggleOrRemoveStyle(STYLE_ALIGN_OPPOSITE, mSelectionStart, mSelectionEnd, true);
                        break;
                    // The file and note cases only start a picker activity. The link itself is
                    // made later, when the host passes the chosen target to createLink.
                    case R.id.link_new_file:
                        LogBuffer.getInstance().Log(TAG, "hyperlink new (file)");
                        onLinkNewFile();
                        break;
                    case R.id.link_new_web:
                        LogBuffer.getInstance().Log(TAG, "hyperlink new (web)");
                        onLinkNewWeb();
                        break;
                    case R.id.link_new_note:
                        LogBuffer.getInstance().Log(TAG, "hyperlink new (note)");
                        onLinkNewNote();
                        break;
                    case R.id.link_remove:
                        LogBuffer.getInstance().Log(TAG, "hyperlink remove");
                        onLinkRemove();
                        break;
                    case R.id.link_follow:
                        LogBuffer.getInstance().Log(TAG, "hyperlink follow");
                        onLinkFollow();
                        break;
                }
                // Returns true for every item, known or not, so the click counts as handled.
                return true;
            }
        });
        // The menu is inflated after the listener is attached, and findViewById for the editor
        // works because the layout was inflated into this view above.
        toolbarEdit.inflateMenu(R.menu.writer_toolbar_menu);

        editor = (WriterEditText)findViewById(R.id.Editor);
        editor.setOnSelectionChangedListener(this);

        // Any change to the editor's characters marks the document modified. The style and link
        // methods set the same flag themselves.
        editor.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                _bTextModified = true;
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
    }

    /**
     * Works on the saved range with bToggle false for each code, so every style is removed and
     * none is added. Alignment, bullet and link spans are not touched.
     */
    private void removeAllStyles() {
        toggleOrRemoveStyle(STYLE_BOLD, mSelectionStart, mSelectionEnd, false);
        toggleOrRemoveStyle(STYLE_ITALIC, mSelectionStart, mSelectionEnd, false);
        toggleOrRemoveStyle(STYLE_UNDERLINED, mSelectionStart, mSelectionEnd, false);
        toggleOrRemoveStyle(STYLE_STRIKETHROUGH, mSelectionStart, mSelectionEnd, false);
        toggleOrRemoveStyle(STYLE_COLOR_TEXT, mSelectionStart, mSelectionEnd, false);
        toggleOrRemoveStyle(STYLE_COLOR_BKG, mSelectionStart, mSelectionEnd, false);
    }

    /**
     * Removes each span of the given kind that getSpans finds over nLeft..nRight and re-adds the
     * parts lying outside that range. For example, bold 2..10 with a range of 4..7 becomes bold
     * 2..4 and 7..10. If no matching span was found and bToggle is true, a new span is set over
     * the whole range; otherwise the range stays unstyled. Each setSpan is wrapped so that a stale
     * range only logs an error.
     */
    private void toggleOrRemoveStyle(int nStyle, int nLeft, int nRight, boolean bToggle) {
        int i;

        // An empty or reversed range does nothing, and the modified flag stays unchanged. This
        // also stops the -1/-1 saved range and a bare cursor.
        if (nRight <= nLeft) {
            return;
        }

        // The flag is set before anything is known to change, so a removal that finds no span
        // still marks the text modified.
        _bTextModified = true;
        LogBuffer.getInstance().Log(TAG, "toggleOrRemoveStyle: toggle=" + bToggle +
                ", from= " + nLeft + ", to=" + nRight);
        Spannable s = editor.getText();
        // Becomes true when any matching span overlapped the range; when toggling, that means the
        // style is switched off instead of being added.
        boolean bExisting = false;

        // An unknown style code matches no case, so only the modified flag and the log entry
        // result.
        switch (nStyle) {
            case STYLE_BOLD:
                // StyleSpan covers both bold and italic, so the getStyle test below leaves italic
                // spans alone. A span whose style is Typeface.BOLD_ITALIC matches neither this
                // case nor the italic one.
                StyleSpan[] ss = s.getSpans(nLeft, nRight, StyleSpan.class);

                for (i = 0; i < ss.length; i++) {
                    StyleSpan oStyle = ss[i];
                    if (oStyle.getStyle() == Typeface.BOLD) {
                        int spanStart = s.getSpanStart(oStyle);
                        int spanEnd = s.getSpanEnd(oStyle);

                        LogBuffer.getInstance().Log(TAG, "toggleOrRemoveStyle: remove bold, from= " + spanStart + ", to=" + spanEnd);
                        // The whole span is removed first and the parts outside the range are set
                        // back as new spans, because a span's bounds cannot be trimmed in place.
                        s.removeSpan(oStyle);

                        bExisting = true;

                        // Keeps the part before the range, from the old span start up to nLeft.
                        if (spanStart < nLeft) {
                            LogBuffer.getInstance().Log(TAG, "toggleOrRemoveStyle: apply bold1, from= " + spanStart + ", to=" + nLeft);
                            try {
                                // SPAN_EXCLUSIVE_INCLUSIVE makes text typed at the end of the span
                                // take the style, but not text typed at its start.
                                s.setSpan(new StyleSpan(Typeface.BOLD), spanStart, nLeft,
                                        Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                            } catch (IndexOutOfBoundsException ioob) {
                                LogBuffer.getInstance().Err(TAG, "Text bold range out of bounds");
                            }
                        }
                        // Keeps the part after the range, from nRight up to the old span end.
                        if (nRight < spanEnd) {
                            LogBuffer.getInstance().Log(TAG, "toggleOrRemoveStyle: apply bold2, from= " + nRight + ", to=" + spanEnd);
                            try {
                                s.setSpan(new StyleSpan(Typeface.BOLD), nRight, spanEnd,
                                        Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                            } catch (IndexOutOfBoundsException ioob) {
                                LogBuffer.getInstance().Err(TAG, "Text bold range out of bounds1");
                            }
                        }
                    }
                }
                // Bold is added only when toggling and when no bold span overlapped the range, so
                // clicking bold on partly bold text removes bold from the whole range.
                if (!bExisting && bToggle) {
                    LogBuffer.getInstance().Log(TAG, "toggleOrRemoveStyle: apply bold, from= " + nLeft + ", to=" + nRight);
                    try {
                        s.setSpan(new StyleSpan(Typeface.BOLD), nLeft, nRight, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    } catch (IndexOutOfBoundsException ioob) {
                        LogBuffer.getInstance().Err(TAG, "Text bold range out of bounds2");
                    }
                }
                break;

            case STYLE_ITALIC:
                // Same trimming as for bold, filtered to Typeface.ITALIC spans.
                ss = s.getSpans(nLeft, nRight, StyleSpan.class);

                for (int a = 0; a < ss.length; a++) {
                    int spanStart = s.getSpanStart(ss[a]);
                    int spanEnd = s.getSpanEnd(ss[a]);
                    StyleSpan oStyle = ss[a];

                    if (oStyle.getStyle() == Typeface.ITALIC) {
                        LogBuffer.getInstance().Log(TAG, "toggleOrRemoveStyle: remove italic, from= " + spanStart + ", to=" + spanEnd);
                        s.removeSpan(oStyle);

                        bExisting = true;

                        if (spanStart < nLeft) {
                            LogBuffer.getInstance().Log(TAG, "toggleOrRemoveStyle: apply italic1, from= " + spanStart + ", to=" + nLeft);
                            try {
                                s.setSpan(new StyleSpan(Typeface.ITALIC), spanStart, nLeft,
                                        Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                            } catch (IndexOutOfBoundsException ioob) {
                                LogBuffer.getInstance().Err(TAG, "Text italic range out of bounds");
                            }
                        }
                        if (nRight < spanEnd) {
                            LogBuffer.getInstance().Log(TAG, "toggleOrRemoveStyle: apply italic2, from= " + nRight + ", to=" + spanEnd);
                            try {
                                s.setSpan(new StyleSpan(Typeface.ITALIC), nRight, spanEnd,
                                        Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                            } catch (IndexOutOfBoundsException ioob) {
                                LogBuffer.getInstance().Err(TAG, "Text italic range out of bounds1");
                            }
                        }
                    }
                }
                if (!bExisting && bToggle) {
                    LogBuffer.getInstance().Log(TAG, "toggleOrRemoveStyle: apply italic");
                    try {
                        s.setSpan(new StyleSpan(Typeface.ITALIC), nLeft, nRight, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    } catch (IndexOutOfBoundsException ioob) {
                        LogBuffer.getInstance().Err(TAG, "Text italic range out of bounds2");
                    }
                }
                break;

            case STYLE_UNDERLINED:
                // There is no subtype test here: every UnderlineSpan found counts as existing and
                // is trimmed out of the range.
                UnderlineSpan[] us = s.getSpans(nLeft, nRight, UnderlineSpan.class);

                for (i = 0; i < us.length; i++) {
                    int spanStart = s.getSpanStart(us[i]);
                    int spanEnd = s.getSpanEnd(us[i]);

                    s.removeSpan(us[i]);
                    bExisting = true;

                    if (spanStart < nLeft) {
                        LogBuffer.getInstance().Log(TAG, "toggleOrRemoveStyle: apply underline1, from= " + spanStart + ", to=" + nLeft);
                        try {
                            s.setSpan(new UnderlineSpan(), spanStart, nLeft,
                                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                        } catch (IndexOutOfBoundsException ioob) {
                            LogBuffer.getInstance().Err(TAG, "Text underline range out of bounds");
                        }
                    }
                    if (nRight < spanEnd) {
                        LogBuffer.getInstance().Log(TAG, "toggleOrRemoveStyle: apply underline2, from= " + nRight + ", to=" + spanEnd);
                        try {
                            s.setSpan(new UnderlineSpan(), nRight, spanEnd,
                                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                        } catch (IndexOutOfBoundsException ioob) {
                            LogBuffer.getInstance().Err(TAG, "Text underline range out of bounds1");
                        }
                    }
                }
                if (!bExisting && bToggle) {
                    try {
                        s.setSpan(new UnderlineSpan(), nLeft, nRight, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    } catch (IndexOutOfBoundsException ioob) {
                        LogBuffer.getInstance().Err(TAG, "Text underline range out of bounds2");
                    }
                }
                break;

            case STYLE_ALIGN_NORMAL:
                // AlignmentSpan.Standard is shared by the three alignment cases, so each case
                // skips spans with a different alignment and leaves them for its own call.
                AlignmentSpan.Standard[] sp = s.getSpans(nLeft, nRight, AlignmentSpan.Standard.class);

                for (i = 0; i < sp.length; i++) {
                    // Spans with another alignment are left whole, and they do not set bExisting.
                    if (sp[i].getAlignment() != Layout.Alignment.ALIGN_NORMAL)
                        continue;
                    int spanStart = s.getSpanStart(sp[i]);
                    int spanEnd = s.getSpanEnd(sp[i]);

                    s.removeSpan(sp[i]);
                    bExisting = true;

                    if (spanStart < nLeft) {
                        LogBuffer.getInstance().Log(TAG, "toggleOrRemoveStyle: apply align left1, from= " + spanStart + ", to=" + nLeft);
                        try {
                            s.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), spanStart, nLeft,
                                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                        } catch (IndexOutOfBoundsException ioob) {
                            LogBuffer.getInstance().Err(TAG, "Text align left range out of bounds");
                        }
                    }
                    if (nRight < spanEnd) {
                        LogBuffer.getInstance().Log(TAG, "toggleOrRemoveStyle: apply align left2, from= " + nRight + ", to=" + spanEnd);
                        try {
                            s.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), nRight, spanEnd,
                                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                        } catch (IndexOutOfBoundsException ioob) {
                            LogBuffer.getInstance().Err(TAG, "Text align left range out of bounds1");
                        }
                    }
                }
                if (!bExisting && bToggle) {
                    try {
                        s.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), nLeft, nRight, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    } catch (IndexOutOfBoundsException ioob) {
                        LogBuffer.getInstance().Err(TAG, "Text align left range out of bounds2");
                    }
                }
                break;

            case STYLE_ALIGN_CENTER:
                sp = s.getSpans(nLeft, nRight, AlignmentSpan.Standard.class);

                for (i = 0; i < sp.length; i++) {
                    if (sp[i].getAlignment() != Layout.Alignment.ALIGN_CENTER)
                        continue;
                    int spanStart = s.getSpanStart(sp[i]);
                    int spanEnd = s.getSpanEnd(sp[i]);

                    s.removeSpan(sp[i]);
                    bExisting = true;

                    if (spanStart < nLeft) {
                        LogBuffer.getInstance().Log(TAG, "toggleOrRemoveStyle: apply align center1, from= " + spanStart + ", to=" + nLeft);
                        try {
                            s.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), spanStart, nLeft,
                                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                        } catch (IndexOutOfBoundsException ioob) {
                            LogBuffer.getInstance().Err(TAG, "Text align center range out of bounds");
                        }
                    }
                    if (nRight < spanEnd) {
                        LogBuffer.getInstance().Log(TAG, "toggleOrRemoveStyle: apply align center2, from= " + nRight + ", to=" + spanEnd);
                        try {
                            s.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), nRight, spanEnd,
                                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                        } catch (IndexOutOfBoundsException ioob) {
                            LogBuffer.getInstance().Err(TAG, "Text align center range out of bounds1");
                        }
                    }
                }
                if (!bExisting && bToggle) {
                    try {
                        s.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), nLeft, nRight, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    } catch (IndexOutOfBoundsException ioob) {
                        LogBuffer.getInstance().Err(TAG, "Text align center range out of bounds2");
                    }
                }
                break;

            case STYLE_ALIGN_OPPOSITE:
                sp = s.getSpans(nLeft, nRight, AlignmentSpan.Standard.class);

                for (i = 0; i < sp.length; i++) {
                    if (sp[i].getAlignment() != Layout.Alignment.ALIGN_OPPOSITE)
                        continue;
                    int spanStart = s.getSpanStart(sp[i]);
                    int spanEnd = s.getSpanEnd(sp[i]);

                    s.removeSpan(sp[i]);
                    bExisting = true;

                    if (spanStart < nLeft) {
                        LogBuffer.getInstance().Log(TAG, "toggleOrRemoveStyle: apply align opposite1, from= " + spanStart + ", to=" + nLeft);
                        try {
                            s.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), spanStart, nLeft,
                                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                        } catch (IndexOutOfBoundsException ioob) {
                            LogBuffer.getInstance().Err(TAG, "Text align right range out of bounds");
                        }
                    }
                    if (nRight < spanEnd) {
                        LogBuffer.getInstance().Log(TAG, "toggleOrRemoveStyle: apply align opposite2, from= " + nRight + ", to=" + spanEnd);
                        try {
                            s.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), nRight, spanEnd,
                                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                        } catch (IndexOutOfBoundsException ioob) {
                            LogBuffer.getInstance().Err(TAG, "Text align right range out of bounds1");
                        }
                    }
                }
                if (!bExisting && bToggle) {
                    try {
                        s.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), nLeft, nRight, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    } catch (IndexOutOfBoundsException ioob) {
                        LogBuffer.getInstance().Err(TAG, "Text align right range out of bounds2");
                    }
                }
                break;

            case STYLE_STRIKETHROUGH:
                // Same pattern as underline, for every StrikethroughSpan over the range.
                StrikethroughSpan[] stlst = s.getSpans(nLeft, nRight, StrikethroughSpan.class);

                for (i = 0; i < stlst.length; i++) {
                    int spanStart = s.getSpanStart(stlst[i]);
                    int spanEnd = s.getSpanEnd(stlst[i]);

                    s.removeSpan(stlst[i]);
                    bExisting = true;

                    if (spanStart < nLeft) {
                        LogBuffer.getInstance().Log(TAG, "toggleOrRemoveStyle: apply strike1, from= " + spanStart + ", to=" + nLeft);
                        try {
                            s.setSpan(new StrikethroughSpan(), spanStart, nLeft,
                                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                        } catch (IndexOutOfBoundsException ioob) {
                            LogBuffer.getInstance().Err(TAG, "Text strikethrough range out of bounds");
                        }
                    }
                    if (nRight < spanEnd) {
                        LogBuffer.getInstance().Log(TAG, "toggleOrRemoveStyle: apply strike2, from= " + nRight + ", to=" + spanEnd);
                        try {
                            s.setSpan(new StrikethroughSpan(), nRight, spanEnd,
                                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                        } catch (IndexOutOfBoundsException ioob) {
                            LogBuffer.getInstance().Err(TAG, "Text strikethrough range out of bounds1");
                        }
                    }
                }
                if (!bExisting && bToggle) {
                    try {
                        s.setSpan(new StrikethroughSpan(), nLeft, nRight, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    } catch (IndexOutOfBoundsException ioob) {
                        LogBuffer.getInstance().Err(TAG, "Text strikethrough range out of bounds2");
                    }
                }
                break;

            case STYLE_COLOR_TEXT:
                // Colors are only removed here. Each removed span's color is read before removal
                // so the outside parts keep their original color, and bExisting and bToggle are
                // never used.
                ForegroundColorSpan[] fc = s.getSpans(nLeft, nRight, ForegroundColorSpan.class);
                for (i = 0; i < fc.length; i++) {
                    ForegroundColorSpan oStyle = fc[i];
                    int spanStart = s.getSpanStart(oStyle);
                    int spanEnd = s.getSpanEnd(oStyle);
                    // Saved before removeSpan so both re-added pieces use the same color as the
                    // old span.
                    int colr = oStyle.getForegroundColor();

                    s.removeSpan(oStyle);

                    if (spanStart < nLeft) {
                        LogBuffer.getInstance().Log(TAG, "toggleOrRemoveStyle: apply txt color1, from= " + spanStart + ", to=" + nLeft);
                        try {
                            s.setSpan(new ForegroundColorSpan(colr), spanStart, nLeft,
                                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                        } catch (IndexOutOfBoundsException ioob) {
                            LogBuffer.getInstance().Err(TAG, "Text color range out of bounds");
                        }
                    }
                    if (nRight < spanEnd) {
                        LogBuffer.getInstance().Log(TAG, "toggleOrRemoveStyle: apply txt color2, from= " + nRight + ", to=" + spanEnd);
                        try {
                            s.setSpan(new ForegroundColorSpan(colr), nRight, spanEnd,
                                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                        } catch (IndexOutOfBoundsException ioob) {
                            LogBuffer.getInstance().Err(TAG, "Text color range out of bounds1");
                        }
                    }
                }
                break;

            case STYLE_COLOR_BKG:
                // Mirrors the text color case for background colors: strip from the range, keep
                // the outside pieces with their color, never add.
                BackgroundColorSpan[] sb = s.getSpans(nLeft, nRight, BackgroundColorSpan.class);
                for (i = 0; i < sb.length; i++) {
                    BackgroundColorSpan oStyle = sb[i];
                    int spanStart = s.getSpanStart(oStyle);
                    int spanEnd = s.getSpanEnd(oStyle);
                    int colr = oStyle.getBackgroundColor();

                    s.removeSpan(oStyle);

                    if (spanStart < nLeft) {
                        LogBuffer.getInstance().Log(TAG, "toggleOrRemoveStyle: apply bkg color1, from= " + spanStart + ", to=" + nLeft);
                        try {
                            s.setSpan(new BackgroundColorSpan(colr), spanStart, nLeft,
                                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                        } catch (IndexOutOfBoundsException ioob) {
                            LogBuffer.getInstance().Err(TAG, "Text bkg color range out of bounds");
                        }
                    }
                    if (nRight < spanEnd) {
                        LogBuffer.getInstance().Log(TAG, "toggleOrRemoveStyle: apply bkg color2, from= " + nRight + ", to=" + spanEnd);
                        try {
                            s.setSpan(new BackgroundColorSpan(colr), nRight, spanEnd,
                                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                        } catch (IndexOutOfBoundsException ioob) {
                            LogBuffer.getInstance().Err(TAG, "Text bkg color range out of bounds1");
                        }
                    }
                }
                break;

            case STYLE_BULLET:
                // Bullet spans are toggled the same way as underline; a new BulletSpan uses the
                // default constructor.
                BulletSpan[] sbl = s.getSpans(nLeft, nRight, BulletSpan.class);

                for (i = 0; i < sbl.length; i++) {
                    int spanStart = s.getSpanStart(sbl[i]);
                    int spanEnd = s.getSpanEnd(sbl[i]);

                    s.removeSpan(sbl[i]);
                    bExisting = true;

                    if (spanStart < nLeft) {
                        LogBuffer.getInstance().Log(TAG, "toggleOrRemoveStyle: apply bullet1, from= " + spanStart + ", to=" + nLeft);
                        try {
                            s.setSpan(new BulletSpan(), spanStart, nLeft,
                                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                        } catch (IndexOutOfBoundsException ioob) {
                            LogBuffer.getInstance().Err(TAG, "Text bullet range out of bounds");
                        }
                    }
                    if (nRight < spanEnd) {
                        LogBuffer.getInstance().Log(TAG, "toggleOrRemoveStyle: apply bullet2, from= " + nRight + ", to=" + spanEnd);
                        try {
                            s.setSpan(new BulletSpan(), nRight, spanEnd,
                                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                        } catch (IndexOutOfBoundsException ioob) {
                            LogBuffer.getInstance().Err(TAG, "Text bullet range out of bounds1");
                        }
                    }
                }
                if (!bExisting && bToggle) {
                    try {
                        s.setSpan(new BulletSpan(), nLeft, nRight, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    } catch (IndexOutOfBoundsException ioob) {
                        LogBuffer.getInstance().Err(TAG, "Text bullet range out of bounds2");
                    }
                }
                break;
        }
    }

    /**
     * Gives the host direct access to the editor, for example to load or read the text.
     */
    public WriterEditText getEditor() {
        return editor;
    }

    /**
     * Left empty, so selection changes in the editor do not update the saved range.
     */
    public void onSelectionChanged(int nLeft, int nRight) {
    }

    /**
     * The boxed Boolean reflects the primitive flag at the time of the call.
     */
    public Boolean getTextModified() {
        return _bTextModified;
    }

    public void setTextModified(Boolean bModified) {
        _bTextModified = bModified;
    }

    /**
     * Reads the live editor selection, not the saved one, and returns the smaller end. For
     * example, anchor 9 and cursor 3 give 3.
     */
    public int getSelectionLeft() {
        int nLeft = editor.getSelectionStart();
        int nRight = editor.getSelectionEnd();

        return (nLeft <= nRight) ? nLeft : nRight;
    }

    /**
     * The larger end of the live selection; with anchor 9 and cursor 3 it gives 9.
     */
    public int getSelectionRight() {
        int nLeft = editor.getSelectionStart();
        int nRight = editor.getSelectionEnd();

        return (nRight >= nLeft) ? nRight : nLeft;
    }

    /**
     * Returns the Configuration orientation constant of the current resources.
     */
    public int getScreenOrientation()
    {
        return getContext().getResources().getConfiguration().orientation;
    }

    /**
     * Passes the URL to the host callback; does nothing when no callback is set.
     */
    protected void followLink(String strURL) {
        if (mFollowLink != null) {
            mFollowLink.onLinkClicked(strURL);
        }
    }

    /**
     * Uses the saved selection, so it runs after rememberSelection in the click handler. A bare
     * cursor is enough here, and only -1 is rejected.
     */
    protected void onLinkFollow() {
        if (mSelectionStart >= 0) {
            URLSpan[] links;
            String strURL = null;
            Editable data = editor.getText();

            links = data.getSpans(mSelectionStart, mSelectionEnd, URLSpan.class);
            LogBuffer.getInstance().Log(TAG, "Follow hyperlink button, offset=" + mSelectionStart +
                    ", matching links=" + links.length);
            if (links.length > 0) {
                // When several links overlap the range, the first one returned by getSpans is
                // followed.
                strURL = links[0].getURL();
            }

            if (strURL != null) {
                followLink(strURL);
            }
        }
    }

    /**
     * Needs a non-empty saved range; the inline test is the same as somethingSelected.
     */
    protected void onLinkNewFile() {
        LogBuffer.getInstance().Log(TAG, "create link to file");
        if ((mSelectionStart == mSelectionEnd) || (mSelectionStart < 0)) {
            LogBuffer.getInstance().Log(TAG, "create link to file: aborted (no text selected)");
            showAlert(getContext().getString(R.string.hyperlink_no_selection));
        }
        else {
            AppCompatActivity act = (AppCompatActivity) getContext();
            App app = (App) act.getApplicationContext();
            // Starts in the last folder used for a file link, or in the external storage root when
            // none is stored or it is empty.
            String strDir = app.getLastLinkFileOpenDirectory();
            if ((strDir == null) || strDir.contentEquals("")) {
                strDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            }
            Intent intent = new Intent(act, FileDialog.class);
            intent.putExtra("START_PATH", strDir);
            intent.putExtra("MODE_OPEN", true);
            // The request code comes from the host's class. If the host is neither of these two
            // activities, no picker starts and nothing happens.
            if (act instanceof TextPaneActivity) {
                act.startActivityForResult(intent, TextPaneActivity.REQUEST_LINK_NEW_FROM_FILE);
            }
            else if (act instanceof TreeTextPaneActivity) {
                act.startActivityForResult(intent, TreeTextPaneActivity.REQUEST_LINK_NEW_FROM_FILE);
            }
        }
    }

    protected void onLinkNewWeb() {
        LogBuffer.getInstance().Log(TAG, "create link to web");
        if (!somethingSelected()) {
            LogBuffer.getInstance().Log(TAG, "create link to web: aborted (no text selected)");
            showAlert(getContext().getString(R.string.hyperlink_no_selection));
        }
        else {
            PromptDialog dlg = new PromptDialog(getContext(),
                    getContext().getString(R.string.new_link_uri_prompt_title),
                    null,
                    "http://",
                    true, InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_URI){
                @Override
                public boolean onOkClicked(String input) {
                    // Empty input returns false and skips createLink.
                    if (input.length() < 1){
                        return false;
                    }
                    else {
                        // createLink re-applies the saved selection before it checks it, so the
                        // link covers the range saved when the toolbar was clicked.
                        createLink(input);
                        return true;
                    }
                }
            };
            dlg.show();
        }
    }

    /**
     * True only for a remembered, non-empty range. For example, 5..5 is false, -1..-1 is false and
     * 2..6 is true.
     */
    protected boolean somethingSelected() {
        return (mSelectionStart != mSelectionEnd) && (mSelectionStart >= 0);
    }

    /**
     * Starts the note picker with a request code from the host's class; the host later calls
     * createLink with the chosen target.
     */
    protected void onLinkNewNote() {
        LogBuffer.getInstance().Log(TAG, "create link to note");
        if (!somethingSelected()) {
            LogBuffer.getInstance().Log(TAG, "create link to note: aborted (no text selected)");
            showAlert(getContext().getString(R.string.hyperlink_no_selection));
        }
        else {
            AppCompatActivity act = (AppCompatActivity) getContext();
            Intent intent = new Intent(act, NoteSelectDialog.class);
            if (act instanceof TextPaneActivity) {
                act.startActivityForResult(intent, TextPaneActivity.REQUEST_LINK_NEW_FROM_NOTE);
            }
            else if (act instanceof TreeTextPaneActivity) {
                act.startActivityForResult(intent, TreeTextPaneActivity.REQUEST_LINK_NEW_FROM_NOTE);
            }
        }
    }

    protected void onLinkRemove() {
        removeLink();
    }

    /**
     * Unlike toggleOrRemoveStyle, each link that overlaps the saved range is removed whole,
     * including any part outside the range. The modified flag is set only if at least one link was
     * found.
     */
    public void removeLink() {
        LogBuffer.getInstance().Log(TAG, "Remove selected link");
        Spannable s = editor.getText();
        URLSpan[] links = s.getSpans(mSelectionStart, mSelectionEnd, URLSpan.class);
        for (int a = 0; a < links.length; a++) {
            int spanStart = s.getSpanStart(links[a]);
            int spanEnd = s.getSpanEnd(links[a]);
            LogBuffer.getInstance().Log(TAG, "Removing link at range: " + spanStart + ", " + spanEnd);
            s.removeSpan(links[a]);
            _bTextModified = true;
        }
    }

    /**
     * Public so the host can call it with a picker result. The saved range is first pushed back
     * into the editor when it is still valid, and the actual span work is delegated to the
     * application's document object.
     */
    public void createLink(String strURL) {
        restoreSelection();
        if (!somethingSelected()) {
            LogBuffer.getInstance().Log(TAG, "create link: aborted (no text selected)");
            showAlert(getContext().getString(R.string.hyperlink_no_selection));
        }
        else {
            AppCompatActivity act = (AppCompatActivity) getContext();
            App app = (App) act.getApplicationContext();
            LogBuffer.getInstance().Log(TAG, "Create link to: (" + strURL + "), spanning from: " + mSelectionStart + ", to: " + mSelectionEnd);
            app.document.createLink(editor.getText(), mSelectionStart, mSelectionEnd, strURL);
            _bTextModified = true;
        }

    }

    /**
     * Stores the range as given, without ordering it, then shows it in the editor if it fits the
     * current text.
     */
    public void setSelection(int nFrom, int nTo) {
        mSelectionStart = nFrom;
        mSelectionEnd = nTo;
        restoreSelection();
    }

    /**
     * 0..0 counts as nothing selected for somethingSelected, but onLinkFollow still looks for a
     * link at offset 0.
     */
    public void resetSelection() {
        mSelectionStart = mSelectionEnd = 0;
    }

    /**
     * Orders the editor's two selection ends, so a backwards drag from 9 to 3 is saved as 3..9.
     * Without a selection both reads give -1, and the saved range stays -1..-1.
     */
    public void rememberSelection() {
        mSelectionStart = Math.min(editor.getSelectionStart(), editor.getSelectionEnd());
        mSelectionEnd = Math.max(editor.getSelectionStart(), editor.getSelectionEnd());
    }

    /**
     * Rejects a negative start, an end past the text, and a start equal to the length. So with a
     * length of 10, 3..10 is applied but 10..10 is not. A rejected range is only logged, and the
     * editor keeps its current selection.
     */
    public void restoreSelection() {
        int nLen = editor.getText().length();
        if ((mSelectionStart < 0) || (mSelectionStart >= nLen) || (mSelectionEnd > nLen)) {
            LogBuffer.getInstance().Log(TAG, "Invalid note selection: " + mSelectionStart + "," + mSelectionEnd + ", text length=" + nLen);
            return;
        }
        editor.setSelection(mSelectionStart, mSelectionEnd);
    }

    public int getSelectionStart() {
        return mSelectionStart;
    }

    public int getSelectionEnd() {
        return mSelectionEnd;
    }

    /**
     * Shows a message with a single OK button that only dismisses the dialog.
     */
    public void showAlert(String strMsg) {
        AlertDialog.Builder alertbox = new AlertDialog.Builder(getContext());
        alertbox.setMessage(strMsg);
        alertbox.setNeutralButton(android.R.string.ok, null);
        alertbox.show();
    }

    /**
     * The picker opens at the last color chosen. On OK, the existing foreground colors in the
     * saved range are removed first, so colors do not stack, and then one span in the new color
     * covers the range.
     */
    private void showTextColorPopup() {
        AmbilWarnaDialog dialog = new AmbilWarnaDialog(getContext(), mLastTextColor, false, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                LogBuffer.getInstance().Log(TAG, "Apply text color: " + color);
                toggleOrRemoveStyle(STYLE_COLOR_TEXT, mSelectionStart, mSelectionEnd, false);
                Spannable s = editor.getText();
                try {
                    s.setSpan(new ForegroundColorSpan(color), mSelectionStart, mSelectionEnd,
                            Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                } catch (IndexOutOfBoundsException ioob) {
                    LogBuffer.getInstance().Err(TAG, "Color picker: color range out of bounds");
                }
                // The remembered color and the modified flag are updated even when setSpan threw
                // and no color was applied.
                mLastTextColor = color;
                _bTextModified = true;
            }

            @Override
            public void onCancel(AmbilWarnaDialog dialog) {
                LogBuffer.getInstance().Log(TAG, "Color dialog canceled");
            }
        });
        dialog.show();
    }

    /**
     * Same flow as the text color picker, using background color spans and mLastTextBkgColor.
     */
    private void showTextBkgColorPopup() {
        AmbilWarnaDialog bkgDialog = new AmbilWarnaDialog(getContext(), mLastTextBkgColor, false, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                LogBuffer.getInstance().Log(TAG, "Apply text bkg color: " + color);
                toggleOrRemoveStyle(STYLE_COLOR_BKG, mSelectionStart, mSelectionEnd, false);
                Spannable s = editor.getText();
                try {
                    s.setSpan(new BackgroundColorSpan(color), mSelectionStart, mSelectionEnd,
                            Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                } catch (IndexOutOfBoundsException ioob) {
                    LogBuffer.getInstance().Err(TAG, "Color picker: bkg color range out of bounds");
                }
                mLastTextBkgColor = color;
                _bTextModified = true;
            }

            @Override
            public void onCancel(AmbilWarnaDialog dialog) {
                LogBuffer.getInstance().Log(TAG, "Color dialog canceled");
            }
        });
        bkgDialog.show();
    }

    /**
     * Moves the saved range out to the nearest newline on each side and selects it in the editor.
     * In "ab\ncd\nef" a cursor at 4 becomes 3..5, the whole "cd" line.
     */
    private void expandToParagraphBorders() {
        Editable data = editor.getText();
        String strTxt = data.toString();

        // left limit (paragraph start)
        //
        if (mSelectionStart > 0) {
            // Searching from start - 1 keeps a cursor at a line's end in that line. In the same
            // text a start of 5, the newline after "cd", finds index 2 and gives 3; searching from
            // 5 itself would give 6.
            int nPos = strTxt.lastIndexOf('\n', mSelectionStart - 1);

            if (nPos >= 0) {
                // Starts just after the newline found; with no newline the paragraph begins at
                // offset 0.
                mSelectionStart = nPos + 1;
            }
            else {
                mSelectionStart = 0;
            }
        }

        // right limit (paragraph end)
        //
        int nLen = strTxt.length();
        // An end already at the text length stays there. Otherwise it moves to the next newline,
        // which is not included, or to the end of the text when there is none.
        if (mSelectionEnd < nLen) {
            int nPos = strTxt.indexOf('\n', mSelectionEnd);

            if (nPos > 0) {
                mSelectionEnd = nPos;
            }
            else {
                mSelectionEnd = nLen;
            }
        }

        // Shows the widened range in the editor so that it matches the range the alignment calls
        // use.
        editor.setSelection(mSelectionStart, mSelectionEnd);
    }
};
