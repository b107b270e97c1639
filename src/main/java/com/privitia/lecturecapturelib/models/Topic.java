/*
 * A topic with a follower count and flags for new, tagged and followed. Its identity rests on
 * topicId alone, so sets, maps and list lookups treat all topics with one id as the same.
 */
package com.privitia.lecturecapturelib.models;

import java.io.Serializable;

/**
 * Serializable so it can travel as an Intent extra. Two topics are equal when their topicId is,
 * which is what List.remove relies on when a tag is removed.
 */
public class Topic implements Serializable {

    private int topicId;
    private String topic;
    private int followers;
    private boolean isNew;
    private boolean isTagged;
    private boolean userFollow;

    public Topic() {
    }

    /**
     * Sets only the id and name. followers stays 0 and all three flags stay false.
     */
    public Topic(int topicId, String topic) {
        this.topicId = topicId;
        this.topic = topic;
    }

    public int getTopicId() {
        return topicId;
    }

    public void setTopicId(int topicId) {
        this.topicId = topicId;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public int getFollowers() {
        return followers;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    public boolean isTagged() {
        return isTagged;
    }

    public void setIsTagged(boolean isTagged) {
        this.isTagged = isTagged;
    }

    public boolean isUserFollow() {
        return userFollow;
    }

    public void setUserFollow(boolean userFollow) {
        this.userFollow = userFollow;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Topic)) return false;
        // The name and flags are ignored: topic 5 named "Algebra" equals topic 5 named "Maths".
        // Topics made with the no-arg constructor all have id 0, so they all equal one another.
        return topicId == ((Topic) o).topicId;
    }

    @Override
    public int hashCode() {
        // Returns the id itself, so equal topics hash alike, as HashSet and HashMap require.
        return topicId;
    }
}
