/*
 * Plain holder for one comment's author name, text, avatar and id, filled through setters with no
 * checks.
 */
package com.welvavik.bloomer.Class;

/**
 * One comment row. A null commentId marks the post's caption row, which can't be deleted.
 */
public class Comment {
	private String name;
	private String content;
	private String avatar;
	private String commentId;
	/**
	 * Can be set but has no getter in this class.
	 */
	private boolean myPost;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getCommentId() {
		return commentId;
	}

	public void setCommentId(String commentId) {
		this.commentId = commentId;
	}

	public void setMyPost(boolean myPost) {
		this.myPost = myPost;
	}
}
