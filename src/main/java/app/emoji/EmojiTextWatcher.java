package app.emoji;

import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.emoji2.text.EmojiCompat;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * TextWatcher that runs emoji processing on the text changed in an EditText.
 */

final class EmojiTextWatcher implements TextWatcher {
  private final EditText editText;
  private final boolean bypassEnabledCheck;
  private boolean enabled;
  /**
   * Created on first use; registered to reprocess the text once emoji data is ready.
   */
  private EmojiCompat.InitCallback spanifier;
  private int maxEmojiCount = Integer.MAX_VALUE;
  private int replaceStrategy = 0;

  /**
   * Holds the EditText only weakly, so a registered callback does not keep the view alive. A
   * cleared reference reaches processEditText as null, and then nothing happens.
   */
  private static class WeakEditTextCallback extends EmojiCompat.InitCallback {
    private final Reference<EditText> editTextRef;
    WeakEditTextCallback(final EditText editText) {
      editTextRef = new WeakReference<>(editText);
    }
    @Override
    public void onInitialized() {
      super.onInitialized();
      // Passes load state 1, so the text is reprocessed as long as the view is still attached.
      processEditText(editTextRef.get(), 1);
    }
  }

  EmojiTextWatcher(final EditText editText, boolean bypassEnabledCheck) {
    this.editText = editText;
    this.bypassEnabledCheck = bypassEnabledCheck;
    enabled = true;
  }

  /**
   * Created once and reused, so the object that is registered is the same one that setEnabled
   * later unregisters.
   */
  private EmojiCompat.InitCallback getSpanifier() {
    if (spanifier == null) {
      spanifier = new WeakEditTextCallback(editText);
    }
    return spanifier;
  }

  /**
   * Acts only for state 1 on a non-null, attached view. Selection start and end are read before
   * processing so the cursor can be put back afterwards.
   */
  static void processEditText(final EditText editText, final int emojiLoadState) {
    if (emojiLoadState == 1
        && editText != null
        && editText.isAttachedToWindow()) {
      final Editable editable = editText.getEditableText();
      final int cursorPosition = Selection.getSelectionStart(editable);
      final int cursorEndPosition = Selection.getSelectionEnd(editable);
      EmojiCompat.get().process(editable);
      SelectionUpdater.updateSelection(editable, cursorPosition, cursorEndPosition);
    }
  }

  private boolean shouldSkip() {
    return !enabled
        || (!bypassEnabledCheck
        && !EmojiCompat.isConfigured());
  }

  /**
   * Turns emoji processing on or off. When turned on, the current text is processed again.
   * @param enabled false turns off any emoji handling
   */
  public void setEnabled(final boolean enabled) {
    // Any pending callback is unregistered before the flag changes. Otherwise a disabled watcher
    // could still be reprocessed once loading completes.
    if (this.enabled != enabled) {
      if (spanifier != null) {
        EmojiCompat.get().unregisterInitCallback(spanifier);
      }
      this.enabled = enabled;
      if (enabled) {
        processEditText(
            editText,
            EmojiCompat.get().getLoadState()
        );
      }
    }
  }

  @Override
  public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { /* nothing to do here */ }

  @Override
  public void onTextChanged(
      final CharSequence charSequence,
      final int start,
      final int beforeLength,
      final int afterLength
  ) {

    // isInEditMode is true in layout previews, where no processing should run.
    if (editText.isInEditMode() || shouldSkip()) {
      return;
    }

    // skip deletions and text that cannot hold spans
    if (beforeLength > afterLength || !(charSequence instanceof Spannable)) {
      return;
    }

    final int action;
    final int loadState = EmojiCompat.get().getLoadState();

    // 1: process now; 0 and 3: wait for the init callback; anything else: do nothing
    switch (loadState) {
      case 1:
        action = 1;
        break;
      case 0:
      case 3:
        action = 2;
        break;
      case 2:
      default:
        action = 3;
    }

    switch (action) {
      case 1:
        // Only the inserted range is processed. Typing two characters at index 5 gives start 5 and
        // end 7.
        EmojiCompat.get().process(
            /* spannable= */ (Spannable) charSequence,
            /* start= */ start,
            /* end= */start + afterLength,
            maxEmojiCount,
            replaceStrategy
        );
        break;
      case 3:
        return;
      case 2:
      default:
        // The same spanifier instance is registered each time.
        EmojiCompat.get().registerInitCallback(getSpanifier());
    }
  }

  @Override
  public void afterTextChanged(Editable editable) { /* nothing to do here */ }
}
