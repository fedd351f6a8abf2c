package com.torvetix.utils;

import java.io.File;

/**
 * Properties of the platform this library runs on.
 * 
 */
public class Systems {
	/**
	 * The platform's file separator, such as "/" on Unix.
	 */
	public final static String FILE_SEPARATOR = File.separator;
}
