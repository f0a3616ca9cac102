/*
 * Plain holder for a comment's image id, user id and text.
 */
package com.talranor.gifoji.data;

public class CommentsData {

    public String image_id = "";
	public String user_id = "";
	public String comment = "";
}
