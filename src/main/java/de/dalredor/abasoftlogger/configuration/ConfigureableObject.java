package de.dalredor.abasoftlogger.configuration;

import java.util.LinkedList;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Base class for all objects that can be configured through a {@link ConfigureableObjectEditor}.
 * 
 */
public class ConfigureableObject implements ConfigureableObjectInterface {

	/**
	 * The runtime type of ref.value decides how a setting is read and written, so ref.value must
	 * be non-null and of the intended boxed type before readConfig or writeConfig.
	 */
	public static class ConfigureableObjectSetting {
		private String name;
		private String description;
		private String[] choices = null;		
		/**
		 * Defaults to the full int range so unbounded Integer settings are never clamped;
		 * readConfig casts min and max to Integer for Integer settings.
		 */
		private Object min = Integer.MIN_VALUE;
		private Object max = Integer.MAX_VALUE;
		private ByReference<?> ref;
		private Object defaultValue;
		private boolean isAvailable = true;
		private boolean isHidden = false;

		/**
		 * Constructor for settings which do not have a limit for example a String.
		 */
		public ConfigureableObjectSetting(String name, String description,
				ByReference<?> ref, Object defaultValue) {
			super();
			this.name = name;
			this.description = description;
			this.ref = ref;
			this.defaultValue = defaultValue;
		}

		/**
		 * Constructor for settings which have a limit for example an Integer.
		 */
		public ConfigureableObjectSetting(String name, String description,
				ByReference<?> ref, Object defaultValue, Object min, Object max) {
			super();
			this.name = name;
			this.description = description;
			this.ref = ref;
			this.defaultValue = defaultValue;
			this.min = min;
			this.max = max;
		}

		public Object getMin() {
			return min;
		}

		public void setMin(Object min) {
			this.min = min;
		}

		public Object getMax() {
			return max;
		}

		public void setMax(Object max) {
			this.max = max;
		}

		public String[] getChoices() {
			return choices;
		}

		public void setChoices(String[] choices) {
			this.choices = choices;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public ByReference<?> getRef() {
			return ref;
		}

		public void setRef(ByReference<?> ref) {
			this.ref = ref;
		}

		public Object getDefaultValue() {
			return defaultValue;
		}

		public void setDefaultValue(Object defaultValue) {
			this.defaultValue = defaultValue;
		}

		public void setAvailable(boolean isAvailable) {
			this.isAvailable = isAvailable;
		}

		public boolean isAvailable() {
			return isAvailable;
		}

		public void setHidden(boolean isHidden) {
			this.isHidden = isHidden;
		}

		public boolean isHidden() {
			return isHidden;
		}
	}

	protected Preferences prefs = null;
	protected String identifier = null;

	protected LinkedList<ConfigureableObjectSetting> settings;

	/**
	 * Constructor.
	 * @param identifier the identifier is used to be able to differentiate multiple instances of the same {@link ConfigureableObject}s.
	 * @throws ConfigureableObjectException
	 */
	public ConfigureableObject(String identifier)
			throws ConfigureableObjectException {
		this(identifier, null);
	}

	/**
	 * Constructor used internally.
	 * @param identifier see {@link #ConfigureableObject(String)}
	 * @param realClass if not null it is assumed that this refers to some class which is extended to be our real class
	 * @throws ConfigureableObjectException
	 */
	public ConfigureableObject(String identifier, Object realClass)
			throws ConfigureableObjectException {
		// The node path is built from the class name, e.g. class a.b.Foo gives "a/b/Foo"; an
		// anonymous subclass a.b.Foo$1 is cut back to "a/b/Foo", but a named inner class keeps its
		// "$Name" suffix.
		Class<?> myClass;
		if (realClass == null) {
			// Default constructor
			myClass = this.getClass();
		} else {
			// Constructor used by extending classes, so the class is the base
			// class
			myClass = realClass.getClass();
		}
		// get Name in format of java Packagename
		String nodePath = myClass.getName().replace('.', '/');
		// If inner class then $1 is added in the end, we have
		// to check for this
		nodePath = nodePath.replaceAll("\\$[0-9]+$", "");

		// Preferences.node throws IllegalArgumentException for an invalid path, e.g. an identifier
		// containing "//" or ending in "/"; this is rethrown as ConfigureableObjectException.
		try {
			// The identifier becomes the last part of the node path, so it must be non-empty and
			// must not contain ':'.
			if (identifier == null || identifier.equals("")) {
				throw new ConfigureableObjectException(
						"Invalid identifier for ConfigurableObject - No empty identifier allowed");
			}
			if (identifier.contains(":")) {
				throw new ConfigureableObjectException(
						"Invalid identifier for ConfigurableObject - No \":\" allowed");
			}
			// isSingleton() is called from this constructor, before any subclass fields are
			// initialized, so overrides must return a constant.
			this.identifier = identifier;
			// If we are singleton we use this
			if (isSingleton() == false) {
				// For example, class a/b/Foo with identifier "x" uses the node a/b/Foo/x; a
				// singleton drops the class name and uses a/b/x, so singletons in one package with
				// equal identifiers share one node.
				prefs = Preferences.userRoot().node(
						nodePath + "/" + identifier);
			} else {
				// we use no dummy identifier but instead remove the class
				// name from the node path to calculate a config node
				prefs = Preferences.userRoot().node(
						nodePath.substring(0, nodePath.lastIndexOf('/')) + "/"
								+ identifier);
			}
			// Subclasses add their settings after this constructor returns; the list keeps
			// insertion order, which is also the order of fields in the editor.
			settings = new LinkedList<ConfigureableObject.ConfigureableObjectSetting>();
		} catch (IllegalArgumentException e) {
			throw new ConfigureableObjectException(
					"Invalid Identifier for ConfigureableObject: " + identifier);
		}
	}

	/**
	 * Returns the configuration store.
	 */
	@Override
	public Preferences getPrefs() {
		return prefs;
	}

	/**
	 * Returns the identifier of this object.
	 */
	@Override
	public String getIdentifier() {
		return identifier;
	}

	/**
	 * Adds a setting to this object.
	 * @throws ConfigureableObjectException since some stuff here may fail.
	 */
	public void addSetting(String name, String description,
			ByReference<?> ref, Object defaultValue)
			throws ConfigureableObjectException {
		// A null ref is rejected here; a ref holding null is still accepted, but readConfig and
		// writeConfig then throw "unknown variable type".
		if (ref == null) {
			throw new ConfigureableObjectException(
					"Objects added as settings must always be initialized!");
		}
		settings.add(new ConfigureableObjectSetting(name, description, ref,
				defaultValue));
	}

	/**
	 * Adds a setting to this object.
	 * @throws ConfigureableObjectException since some stuff here may fail.
	 */
	public void addSetting(String name, String description,
			ByReference<?> ref, Object defaultValue, Object min, Object max)
			throws ConfigureableObjectException {
		if (ref == null) {
			throw new ConfigureableObjectException(
					"Objects added as settings must always be initialized!");
		}
		settings.add(new ConfigureableObjectSetting(name, description, ref,
				defaultValue, min, max));
	}

	/**
	 * Deletes the config of this object.
	 * @throws ConfigureableObjectException since some stuff here may fail.
	 */
	@Override
	public void deleteConfig() throws ConfigureableObjectException {
		try {
			// nodeExists("") checks whether this node itself still exists, so calling deleteConfig
			// twice does not call removeNode on an already removed node; flush makes the removal
			// persistent.
			if (prefs.nodeExists("")) {
				prefs.removeNode();
				prefs.flush();
			}
		} catch (BackingStoreException e) {
			throw new ConfigureableObjectException(
					"Error removing Configuration of "
							+ this.getClass().getSimpleName() + ".");
		}
	}

	/**
	 * Reads all the config values.
	 * @throws ConfigureableObjectException since some stuff here may fail.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void readConfig() throws ConfigureableObjectException {
		// defaultValue must have the same boxed type as ref.value, e.g. an Integer for an Integer
		// setting, or the cast throws ClassCastException.
		for (ConfigureableObjectSetting s : settings) {
			if (s.getRef().value instanceof Integer) {
				ByReference<Integer> ref = (ByReference<Integer>) s.getRef();
				ref.value = prefs.getInt(s.getName(), (Integer) s.getDefaultValue());
				// Only Integer values are clamped, e.g. a stored 500 with max 100 becomes 100, and
				// -5 with min 0 becomes 0.
				if (ref.value > (Integer) s.max) {
					ref.value = (Integer) s.max;
				}
				if (ref.value < (Integer) s.min) {
					ref.value = (Integer) s.min;
				}
			} else if (s.getRef().value instanceof Long) {
				ByReference<Long> ref = (ByReference<Long>) s.getRef();
				ref.value = prefs.getLong(s.getName(), (Long) s.getDefaultValue());
				// Min and Max not used here yet
			} else if (s.getRef().value instanceof Float) {
				ByReference<Float> ref = (ByReference<Float>) s.getRef();
				ref.value = prefs.getFloat(s.getName(), (Float) s.getDefaultValue());
				// Min and Max not used here yet
			} else if (s.getRef().value instanceof Double) {
				ByReference<Double> ref = (ByReference<Double>) s.getRef();
				ref.value = prefs.getDouble(s.getName(), (Double) s.getDefaultValue());
				// Min and Max not used here yet
			} else if (s.getRef().value instanceof String) {
				ByReference<String> ref = (ByReference<String>) s.getRef();
				ref.value = prefs.get(s.getName(), (String) s.getDefaultValue());
				// No Min and Max here
			} else if (s.getRef().value instanceof Boolean) {
				ByReference<Boolean> ref = (ByReference<Boolean>) s.getRef();
				ref.value = prefs.getBoolean(s.getName(), (Boolean) s.getDefaultValue());
			} else {
				throw new ConfigureableObjectException("Cannot read setting "
						+ s.getName() + ": unknown variable type");
			}
		}
		// Runs only after every setting has been read; a throw for an unknown type skips it.
		postReadConfig();
	}

	/**
	 * Writes all the config values.
	 * @throws ConfigureableObjectException since some stuff here may fail.
	 */
	@Override
	public void writeConfig() throws ConfigureableObjectException {
		// Runs before the refs are read, so it may adjust ref values that are about to be stored.
		preWriteConfig();
		for (ConfigureableObjectSetting s : settings) {
			if (s.getRef().value instanceof String) {
				// An unknown type stops the loop after earlier values were put but before flush.
				prefs.put(s.getName(), (String) s.getRef().value);				
			} else if (s.getRef().value instanceof Double) {
				prefs.putDouble(s.getName(), (Double) s.getRef().value);
			} else if (s.getRef().value instanceof Long) {
				prefs.putLong(s.getName(), (Long) s.getRef().value);
			} else if (s.getRef().value instanceof Boolean) {
				prefs.putBoolean(s.getName(), (Boolean) s.getRef().value);
			} else if (s.getRef().value instanceof Integer) {
				prefs.putInt(s.getName(), (Integer) s.getRef().value);
			} else {
				throw new ConfigureableObjectException("Cannot write setting "
						+ s.getName() + ": unknown variable type");
			}
		}
		try {
			prefs.flush();
		} catch (BackingStoreException e) {
			throw new ConfigureableObjectException(e);
		}
	}

	/**
	 * Called from {@link #writeConfig()} before writing the config values.
	 * Overwrite to implement your own functionality.
	 */
	public void preWriteConfig() {
		// Do nothing
	}

	/**
	 * Called from {@link #readConfig()} after reading the config values.
	 * Overwrite to implement your own functionality.
	 */
	public void postReadConfig() {
		// Do nothing
	}

	public LinkedList<ConfigureableObjectSetting> getSettings() {
		return settings;
	}

	/**
	 * Returns the first setting with this name, or null; addSetting does not check that names are
	 * unique.
	 */
	public ConfigureableObjectSetting getSetting(String settingName) {
		for (ConfigureableObjectSetting setting : settings) {
			if (setting.getName().equals(settingName)) {
				return setting;
			}
		}
		return null;
	}

	/**
	 * Singletons say 'true' here.
	 */
	@Override
	public boolean isSingleton() {
		// Called from the constructor to choose the Preferences node path.
		return false;
	}

	/**
	 * Defaultimplementation.	 
	 */
	public void updateAvailableOptions(String settingName, String settingValue) {
		// Default implementation
	}
	
	/**
	 * Default implementation, subclasses should override this to update any values in the choices attribute of a {@link ConfigureableObjectSetting}
	 */
	public void updateChoices() {
		// Default implementation
	}
}
