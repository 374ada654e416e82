package com.zenvevo.AVTMobile.utils;

/**
 * Marker for the classes that share the app's constants; every constant they use is declared in
 * the class itself, so nothing is defined here.
 */
public interface AVTConstants {
}
