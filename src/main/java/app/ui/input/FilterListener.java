package app.ui.input;

/**
 * A text filter that can be attached to a FilteredEditText.
 */
public interface FilterListener {
}
