/*
 * Version number and name, built from BuildConfig in _Application and read by
 * ApplicationVersionParser.
 */
package ru.cymevo.data;

public class ApplicationVersion {
    public int version_number;
    public String version_name;

    public ApplicationVersion(int version_number, String version_name) {
        this.version_number = version_number;
        this.version_name = version_name;
    }
}
