package de.dalredor.abasoftlogger.configuration;

/**
 * Class for building a pointer-like object in java, allows passing of basic objects like integer as if they were passed by reference.
 */
public class ByReference<T> {
	
	/**
	 * Public and mutable so readConfig and the editor can replace the held value in place.
	 */
	public T value;

	public ByReference(T value) {
		super();
		this.value = value;
	}
}
