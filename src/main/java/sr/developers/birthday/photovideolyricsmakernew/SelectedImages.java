/*
 * Holds the names of the chosen photos in one static list that every screen shares.
 */
package sr.developers.birthday.photovideolyricsmakernew;

import java.util.ArrayList;

public class SelectedImages {

    public static ArrayList<String> items = new ArrayList<>();
}
