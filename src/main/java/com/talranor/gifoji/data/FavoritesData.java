/*
 * Plain holder pairing an image id with a user id, both defaulting to empty.
 */
package com.talranor.gifoji.data;

public class FavoritesData {

	public String image_id = "";
	public String user_id = "";
	
}
