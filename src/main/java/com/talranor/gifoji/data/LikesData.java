/*
 * Plain holder for an image id, a user id and a like count.
 */
package com.talranor.gifoji.data;

public class LikesData {

	public String image_id = "";
	public String user_id = "";
	public int likes;
}
