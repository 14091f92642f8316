/*
 * Plays a keyframed timeline against a SceneRuntime: each key can set scene properties, apply or
 * blend views, move a sequence and run a nested ScriptRuntime. prepareToPlay checks the
 * preconditions and starts the first child that will play. stepCurrent then runs the children one
 * after another, each at its own time scale, before moving on to its own keys. jumpCurrent instead
 * applies every key up to a given time in one call. Keys whose blend or nested script has not
 * finished are marked pending and applied again on later steps, and the post actions run once time
 * reaches the duration with nothing pending.
 */
package com.brivorio.master.runtime;

public final class ScriptRuntime {

  private SceneRuntime scene;



  public String initID;
  /**
   * Flat name/value pairs: even entries are names and odd entries are values; the loops ignore a
   * trailing unpaired name.
   */
  public String[] preconditionPairs;
  public String[] postActionPairs;
  public ScriptRuntime[] children;
  /**
   * durations[i] is the length that child i should take; a negative value lets the child play at
   * its own speed.
   */
  public float[] durations;
  private int keyCount;
  /**
   * Read as ascending: the key walks stop at the first key later than the current time, and the
   * last entry is taken as the duration.
   */
  public float[] keyTimes;
  /**
   * Index of the key to blend toward; a value not greater than the key's own index means the key
   * does not blend.
   */
  public int[] nextKeyIndices;
  public SequenceRuntime[] sequences;
  public float[] sequencePositions;
  public String[] sequenceIDs;
  public ScriptRuntime[] keyframeScripts;
  public ViewRuntime[] views;
  public String[][] keyframeActions;

  /**
   * pending[i] stays true while key i still needs work on later steps; hasPending tells
   * stepCurrent to revisit keys.
   */
  private boolean[] pending;
  private boolean hasPending;

  private float duration;
  public float currentTime = 0.0f;

  // 0 = preparing, 1 = running, 2 = waiting for pending keyframes, 3 = stopped
  private int state;
  /**
   * childIndex, timeScale and keyIndex carry progress from prepareToPlay and from one stepCurrent
   * call to the next.
   */
  private int childIndex;
  private float timeScale;
  private int keyIndex;

  /**
   * Set only while getDuration walks the keyframe scripts, so a script reached again through that
   * walk reports its plain duration instead of recursing.
   */
  private boolean computingDuration = false;




  public void init(
    String id,
    SceneRuntime scene,
    String[] preconditionKeyValuePairs,
    String[] postActionKeyValuePairs,
    ScriptRuntime[] children,
    float[] durationFactors,
    float[] keyTimes,
    int[] nextKeyIndices,
    SequenceRuntime[] sequencesOrNull,
    float[] sequencePositionsOrNull,
    String[] sequenceIDsOrNull,
    ScriptRuntime[] keyframeScriptOrNull,
    ViewRuntime[] viewsOrNull,
    String[][] keyframeActionsOrNull) {

    this.initID = id;
    this.scene = scene;
    // keyTimes must not be null; its length sizes pending and bounds every per-key loop.
    this.keyCount = keyTimes.length;
    this.preconditionPairs = preconditionKeyValuePairs;
    this.postActionPairs = postActionKeyValuePairs;
    this.children = children;
    this.durations = durationFactors;
    this.keyTimes = keyTimes;
    this.nextKeyIndices = nextKeyIndices;
    this.sequences = sequencesOrNull;
    this.sequencePositions = sequencePositionsOrNull;
    this.sequenceIDs = sequenceIDsOrNull;
    this.keyframeScripts = keyframeScriptOrNull;
    this.views = viewsOrNull;
    this.keyframeActions = keyframeActionsOrNull;

    pending = new boolean[keyCount];
    // With no keys the duration is 0; otherwise it is the time of the last key.
    duration = (keyCount == 0) ? 0.0f : keyTimes[keyTimes.length - 1];
  }



  /**
   * Sequences are reset first because the init call below drops the reference to them; afterwards
   * the script has no keys, no scene and no children.
   */
  public void reset() {
    if (sequences != null) {
      for (int i = 0; i < sequences.length; i++) {
        if (sequences[i] != null) {
          sequences[i].reset();
        }
      }
    }

    init(
        "",
        null,
        null,
        null,
        null, null, new float[0], null,
        null, null, null,
        null, null, null);
  }

  public boolean jumpCurrent(float currentTime) {
    if (!testPreconditions()) {
      return false;
    }

    scene.resetProperties(this);

    if (currentTime < 0.0f) {
      currentTime = 0.0f;
    }

    clearPending();
    if (children != null) {
      for (int i = 0; i < children.length; i++) {
        // Every child is jumped to its own end, whatever time was asked for.
        children[i].jumpCurrent(children[i].getDuration());
      }
    }



    // append is true, so nested scripts are jumped to the time elapsed since their key rather than
    // stepped, and keyIndex is left at the first unreached key, where stepCurrent continues.
    // Example: keyTimes {0, 1, 2} and a time of 1.5 apply keys 0 and 1, leave keyIndex at 2 and
    // set state 1.
    for (keyIndex = 0; keyIndex < keyCount; keyIndex++) {
      if (keyTimes[keyIndex] <= currentTime) {
        applyKeyframe(keyIndex, 0.0f, currentTime, true);
      } else {
        break;
      }
    }

    if (currentTime >= duration) {
      if (hasPending) {
        state = 2;
      } else {
        applyPostActions();
        state = 3;
      }
    } else {
      state = 1;
    }

    this.currentTime = currentTime;
    scene.notifyListeners(this);
    return true;
  }

  public void jumpToEnd() {
    jumpCurrent(getDuration());
  }

  public boolean prepareToPlay() {
    if (!testPreconditions()) {
      // Marking the script stopped makes stepCurrent return true at once.
      state = 3;
      return false;
    }

    scene.resetProperties(this);
    currentTime = 0.0f;
    state = 0;
    clearPending();

    if (children != null) {
      for (childIndex = 0; childIndex < children.length; childIndex++) {
        ScriptRuntime child = children[childIndex];
        timeScale = 1.0f;
        if (durations[childIndex] >= 0.0f) {
          // The 0.001 keeps a target of 0 from dividing by zero. Example: a child lasting 2 with a
          // target of 4 gets a scale of about 0.5, so each step advances it half as far and it
          // takes about 4.
          timeScale = child.getDuration() / (0.001f+durations[childIndex]);
        }
        // Children that fail their preconditions are skipped; the loop stops at the first one that
        // starts, leaving childIndex and timeScale set for stepCurrent.
        if (child.prepareToPlay()) {
          break;
        }
      }
    }

    scene.notifyListeners(this);
    return true;
  }

  /**
   * Returns true only when the script already is, or now becomes, stopped (state 3).
   */
  public boolean stepCurrent(float increment) {
    if (state == 3) {
      return true;
    }

    if (state == 0) {
      boolean atLeastOneStepDone = false;
      if (children != null) {
        // The running child is stepped; when it finishes, the next child that passes its
        // preconditions is prepared and stepped in the same call with the same increment.
        // Returning false keeps state 0, so the next call resumes at childIndex.
        for ( ; childIndex < children.length; childIndex++) {
          ScriptRuntime child = children[childIndex];
          if (atLeastOneStepDone) {
            timeScale = 1.0f;
            if (durations[childIndex] >= 0.0f) {
              timeScale = child.getDuration() / (0.001f+durations[childIndex]);
            }

            if (!child.prepareToPlay()) {
              continue;
            }
          }
          if (!child.stepCurrent(increment*timeScale)) {
            return false;
          } else {
            atLeastOneStepDone = true;
          }
        }
      }

      clearPending();


      // The switch to the script's own keys starts at time 0; the increment of this call is not
      // added.
      state = 1;
      currentTime = 0.0f;
      keyIndex = 0;
    } else {
      currentTime += increment;
    }

    boolean done = false;
    if (hasPending) {
      // Cleared first, so only the keys that applyKeyframe marks again keep it set.
      hasPending = false;
      // Only keys before keyIndex have been reached, so only they can be pending.
      for (int i = 0; i < keyIndex; i++) {
        if (pending[i]) {
          applyKeyframe(i, increment, currentTime, false);
        }
      }
    }

    // In state 2 only the pending keys are advanced.
    if (state == 1) {
      for ( ; keyIndex < keyCount; keyIndex++) {
        if (keyTimes[keyIndex] <= currentTime) {
          applyKeyframe(keyIndex, 0.0f, currentTime, false);
        } else {
          break;
        }
      }
    }

    // While keys are still pending, the script waits in state 2 and the post actions wait with it.
    if (currentTime >= duration) {
      if (!hasPending) {
        applyPostActions();
        state = 3;
        done = true;
      } else {
        state = 2;
      }
    }
    scene.notifyListeners(this);
    return done;
  }

  /**
   * Each named scene property must equal its expected value; the first mismatch returns false, and
   * a null array passes.
   */
  public boolean testPreconditions() {
    if (preconditionPairs != null) {
      for (int currentIndex = 1, s = preconditionPairs.length; currentIndex < s; currentIndex += 2) {
        String name = preconditionPairs[currentIndex - 1];
        String expectedValue = preconditionPairs[currentIndex];
        String value = scene.getProperty(name);
        if (!value.equals(expectedValue)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Pairs are written in order, so a name that appears twice ends with its last value.
   */
  public void applyPostActions() {
    if (postActionPairs != null) {
      for (int i = 1, l = postActionPairs.length; i < l; i += 2) {
        String name = postActionPairs[i-1];
        String value = postActionPairs[i];
        scene.setProperty(name, value);
      }
    }
  }


  /**
   * The result is the later of the last key time and the end of any keyframe script. Example: a
   * last key at 3 and a script of length 1.5 on a key at 2 give 3.5.
   */
  public float getDuration() {
    float effectiveDuration = duration;

    if (!computingDuration) {
      if (keyframeScripts != null) {
        try {
          computingDuration = true;
          for (int i = 0; i < keyCount; i++) {
            if (keyframeScripts[i] != null) {
              float keyDuration = keyframeScripts[i].getDuration() + keyTimes[i];
              if (keyDuration > effectiveDuration) {
                effectiveDuration = keyDuration;
              }
            }
          }
        } finally {
          // Reset in finally, so an exception does not leave later calls stuck on the plain
          // duration.
          computingDuration = false;
        }
      }
    }

    return effectiveDuration;
  }

  private final void clearPending() {
    for (int i = 0; i < keyCount; i++) {
      pending[i] = false;
    }
    hasPending = false;
  }

  /**
   * A key not yet marked pending gets its first application, the only time actions run. Returns,
   * and records, whether the key still needs later steps.
   */
  private boolean applyKeyframe(
    int index,
    float increment,
    float currentTime,
    boolean append)
  {
    boolean isPending = false;
    // A key is on its first application when it is not already marked pending.
    boolean first = !pending[index];
    float keyTime = keyTimes[index];

    if (first) {

      if (keyframeActions != null) {
        String[] actionKeyValuePairs = keyframeActions[index];
        if (actionKeyValuePairs != null) {
          for (int i = 1, l = actionKeyValuePairs.length; i < l; i += 2) {
            String name = actionKeyValuePairs[i-1];
            String value = actionKeyValuePairs[i];
            scene.setProperty(name, value);
          }
        }
      }
    }

    if (keyframeScripts != null) {
      ScriptRuntime keyframeScript = keyframeScripts[index];

      if (keyframeScript != null) {
        isPending = true;
        if (append) {
          // Jumping runs the nested script to the time elapsed since this key; the key stays
          // pending until that script stops.
          keyframeScript.jumpCurrent(currentTime - keyTime);
          isPending = keyframeScript.state != 3;
        } else if (first) {
          // On a first step the nested script is only prepared and stays pending; later steps
          // advance it until its stepCurrent reports it finished.
          keyframeScript.prepareToPlay();
        } else if (keyframeScript.stepCurrent(increment)) {
          isPending = false;
        }
      }
    }

    // alphaO2N is the blend from this key toward its next key. It is 0 with no next key, 1 when
    // the next key has the same time, and otherwise the clamped fraction of the span that has
    // passed. Example: a key at 1, the next at 3 and a time of 2 give 0.5.
    float alphaO2N = 0.0f;
    int nextIndex = nextKeyIndices[index];

    float timeSpanNextToCurrent = 0.0f;
    float timeSpanCurrentToNow = 0.0f;

    if (nextIndex > index) {
      alphaO2N = 1.0f;
      timeSpanNextToCurrent = keyTimes[nextIndex] - keyTime;
    }
    if (timeSpanNextToCurrent > 0.0f) {
      timeSpanCurrentToNow = currentTime - keyTime;
      alphaO2N = timeSpanCurrentToNow / timeSpanNextToCurrent;
      if (alphaO2N > 1.0f) {
        alphaO2N = 1.0f;
      }
    }

    // A blending key stays pending until its blend reaches 1.
    if (nextIndex > index && alphaO2N < 1.0f) {
      isPending = true;
    }

    if (views != null) {
      ViewRuntime oldView = views[index];
      if (oldView != null) {
        ViewRuntime newView = (nextIndex > index) ? views[nextIndex] : null;
        // At 0, or without a next view, the key's own view applies; at 1 the next view applies; in
        // between, a temporary blend of the two is applied.
        if (newView != null && !(alphaO2N <= 0.0f)) {
          if (alphaO2N >= 1.0f) {
            newView.apply();
          } else {
            ViewRuntime tmp = new ViewRuntime();
            tmp.scene = this.scene;
            tmp.blend(oldView,newView,alphaO2N).apply();
          }
        } else {
          oldView.apply();
        }
      }
    }

    if (sequences != null) {
      SequenceRuntime sequence = sequences[index];
      float startPosition = (sequencePositions != null) ? sequencePositions[index] : 0.0f;
      String id = (sequenceIDs != null) ? sequenceIDs[index] : null;
      if (sequence != null) {
        // A sequence ID takes precedence over a position; otherwise the position moves from this
        // key's value toward the next key's. Example: 10 and 20 at alpha 0.5 give 15.
        if (id != null) {
          sequence.setCurrentID(id);
        } else {
          float endPosition = (nextIndex > index && sequencePositions != null) ? sequencePositions[nextIndex] : startPosition;
          sequence.setCurrentP(startPosition + alphaO2N * (endPosition - startPosition));
        }
      }
    }



    if (isPending) {
      hasPending = true;
      pending[index] = true;
      return true;
    } else {
      pending[index] = false;
      return false;
    }
  }

}
