/*
 * Plain holder for an image id, a user id and a popularity score.
 */
package com.talranor.gifoji.data;

public class PopularityData {

	public String image_id = "";
	public String user_id = "";
	public int popularity;
}
