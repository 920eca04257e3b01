package com.mimevel.utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Reads a .properties config file from the classpath.
 */
public class Loader {

	/**
	 * config properties
	 */
	private ResourceBundle bundle = null;

	/**
	 * construct: a file that can't be found or read throws, so callers log "can´t load config
	 * properties"
	 */
	public Loader(String configFile) throws IOException {

		InputStream stream = Loader.class.getClassLoader().getResourceAsStream(configFile);

		if (stream == null) {

			throw new FileNotFoundException(configFile);
		}

		try {

			bundle = new PropertyResourceBundle(stream);
		} finally {

			stream.close();
		}
	}

	/**
	 * return the key's value: an absent key throws java.util.MissingResourceException
	 */
	public String getString(String key) {

		return bundle.getString(key);
	}
}
