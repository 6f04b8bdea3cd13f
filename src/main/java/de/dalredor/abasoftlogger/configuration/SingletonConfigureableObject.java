package de.dalredor.abasoftlogger.configuration;

/**
 * Inherit from this class if the configureable object is a singleton and should only be loaded one single time.
 */
public class SingletonConfigureableObject extends ConfigureableObject {

	
	/**
	 * Public constructor to be called from subclasses.
	 */
	public SingletonConfigureableObject(String identifier) throws ConfigureableObjectException {
		super(identifier);
	}

	/**
	 * Constructor intended for internal use, see
	 * {@link ConfigureableObject#ConfigureableObject(String, Object)}.
	 * 
	 * @throws ConfigureableObjectException
	 */
	public SingletonConfigureableObject(String identifier, Object realClass) throws ConfigureableObjectException {
		super(identifier, realClass);
	}
	
	/**
	 * Singletons say 'true' here.
	 */
	@Override
	public boolean isSingleton() {
		// With true, the node path is the package path plus the identifier, without the class
		// name, so equal identifiers in one package share a node.
		return true;
	}
}
