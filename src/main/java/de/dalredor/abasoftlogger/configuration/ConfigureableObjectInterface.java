/*
 * Declares the configuration contract: a Preferences node and identifier per object, reading,
 * writing and deleting its stored settings, and whether it is a singleton.
 */
package de.dalredor.abasoftlogger.configuration;

import java.util.prefs.Preferences;

/**
 * All configureable things implement this method.
 */
public interface ConfigureableObjectInterface {
	
	public Preferences getPrefs();
	public String getIdentifier();
	public void deleteConfig() throws ConfigureableObjectException;
	public void readConfig() throws ConfigureableObjectException;
	public void writeConfig() throws ConfigureableObjectException;
	public boolean isSingleton();
}
