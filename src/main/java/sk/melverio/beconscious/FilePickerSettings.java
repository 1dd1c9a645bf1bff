package sk.melverio.beconscious;

/**
 * The picker's file filter, set by FilePickerActivity from the EXTENSIONS extra. Never null: ""
 * accepts every file, otherwise a file passes when its extension occurs in it (FileListPicker).
 */
public class FilePickerSettings {

    public static String searchText = "";
}
