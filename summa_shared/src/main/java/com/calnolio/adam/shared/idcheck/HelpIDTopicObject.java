package com.calnolio.adam.shared.idcheck;

import com.calnolio.lisa.applicationframe.navigation.InternalURL;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class used to contain a helpID, the sources using it and the topics it belongs to
 */
public class HelpIDTopicObject implements Serializable {
  private final String helpId;
  /**
   * Maps each source to how many times it was inserted. The source constructor starts its count at
   * 1.
   */
  private final Map<String, Integer> sources;
  private final List<TopicEntry> topics;


  /**
   * Starts with one source and no topics.
   */
  public HelpIDTopicObject (final String helpId, final String source) {
    this.sources = new HashMap<>();
    this.topics = new ArrayList<>();
    this.helpId = helpId;

    sources.put(source, 1);
  }

  /**
   * Starts with one topic and no sources.
   */
  public HelpIDTopicObject (final String helpId, final String topic, final InternalURL URL) {
    this.sources = new HashMap<>();
    this.topics = new ArrayList<>();
    this.helpId = helpId;

    this.topics.add(new TopicEntry(topic, URL));
  }

  /**
   * The first insert records 1 and each later insert adds 1. For example, inserting "a" three
   * times leaves {"a"=3}.
   */
  public void insertSource (final String source) {
    if (!sources.containsKey(source)) {
      sources.put(source, 1);
    }
    else {
      incrementSource(source);
    }
  }

  public void insertTopic (final String topic, final InternalURL URL) {
    topics.add(new TopicEntry(topic, URL));
  }

  public String getHelpId () {
    return helpId;
  }

  public int getTopicSize () {
    return topics.size();
  }

  public int getSourceSize () {
    return sources.size();
  }

  /**
   * Returns an empty string for an index at or past the end.
   */
  public String getTopic (int index) {
    if (index < topics.size()) {
      return topics.get(index).getTopic();
    }
    return "";
  }

  /**
   * Returns the stored map itself, so changes made by the caller alter the counts.
   */
  public Map<String, Integer> getSources () {
    return sources;
  }

  /**
   * @param index index of the topic
   * @return the URL of the topic corresponding to the index from the {@link #topics} list, or an
   * empty String if the index is out of bounds
   */
  public String getTopicURL (int index) {
    if (index < topics.size()) {
      return topics.get(index).getURL().toString();
    }
    return "";
  }

  /**
   * Callers must only pass a source already in the map, because unboxing a missing count would
   * throw.
   */
  private void incrementSource (final String source) {
    int count = sources.get(source);
    count++;
    sources.put(source, count);
  }

  /**
   * helper class to bind the topic and its URL
   */
  private static final class TopicEntry implements Serializable {

    public TopicEntry (final String topic, final InternalURL URL) {
      this.topic = topic;
      this.URL = URL;
    }

    private final String topic;
    private final InternalURL URL;

    public String getTopic () {
      return topic;
    }

    public InternalURL getURL () {
      return URL;
    }
  }
}
