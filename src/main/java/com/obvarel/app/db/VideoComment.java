/*
 * One comment on a video: the author's alias, photo and user id, the comment id, time and text,
 * and the content id it belongs to.
 */
package com.obvarel.app.db;

public class VideoComment
{
	public String Alias;
	public String CommentId;
	public String CommentTime;
	public String Content;
	public String ContentId;
	public String Photo;
	public String UserId;
}
