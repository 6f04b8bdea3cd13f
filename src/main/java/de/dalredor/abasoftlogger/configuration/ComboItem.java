package de.dalredor.abasoftlogger.configuration;

/**
 * Entry of a combo box in the {@link ConfigureableObjectEditor}: the value is stored in the setting,
 * the presentation is the text shown.
 */
public class ComboItem {

	public String value;
	public String presentation;

	public ComboItem(String value, String presentation) {
		this.value = value;
		this.presentation = presentation;
	}

	public String getValue() {
		return value;
	}

	/**
	 * The combo box shows this text.
	 */
	@Override
	public String toString() {
		return presentation;
	}
}
