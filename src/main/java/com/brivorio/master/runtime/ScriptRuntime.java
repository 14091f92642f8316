package com.brivorio.master.runtime;

/**
 * Instance of a script from an authored Scene.
 */
public final class ScriptRuntime {
  // Authored values

  private SceneRuntime scene;
  public String id;
  public String[] pre; // "var", "value" pairs (use strings for reuse)
  public String[] assign; // "var", "value" pairs assigned when the script ends
  public ScriptRuntime[] beforeScript;
  public float[] beforeDuration;
  private int atCount;
  /**
   * Trigger arrays are parallel and indexed by trigger. atT is scanned in order, and scanning
   * stops at the first entry not yet due.
   */
  public float[] atT;
  public int[] atNextIdx;
  public SequenceRuntime[] atSequence;
  public float[] atSequenceP;
  public String[] atSequenceID;
  public ScriptRuntime[] atScript;
  public ViewRuntime[] atView;
  public String[][] atAssign;
  private float endAssignT;

  // State in use

  public float currentTime = 0; // offset from scene "zero"
  private boolean[] atRunning; // reused from run to run
  private boolean anyRunning; // reused from run to run

  private static final int PHASE_BEFORE = 0;
  private static final int PHASE_RUNNING = 1;
  private static final int PHASE_PENDING = 2;
  private static final int PHASE_DONE = 3;
  private int phase; // for prepare/step/getCurrentBefore
  private int beforeIndex; // for prepare/step/getCurrentBefore
  private float beforeScale;
  private int atIndex;

  /**
   * Initialize a new ScriptRuntime, either to be a
   * fresh instantiation or just "popped" and ready for
   * reuse as another.
   */
  public void init(String id, SceneRuntime scene,
                   String[] pre, String[] assign,
                   ScriptRuntime[] beforeScript, float[] beforeDuration,
                   float[] atT, int[] atNextIdx,
                   SequenceRuntime[] atSequence, float[] atSequenceP, String[] atSequenceID,
                   ScriptRuntime[] atScript, ViewRuntime[] atView,
                   String[][] atAssign
                   ) {
    this.id = id;
    this.scene = scene;
    atCount = atT.length;
    this.pre = pre;
    this.assign = assign;
    this.beforeScript = beforeScript;
    this.beforeDuration = beforeDuration;
    this.atT = atT;
    this.atNextIdx = atNextIdx;
    this.atSequence = atSequence;
    this.atSequenceP = atSequenceP;
    this.atSequenceID = atSequenceID;
    this.atScript = atScript;
    this.atView = atView;
    this.atAssign = atAssign;
    atRunning = new boolean[atCount];
    // The script's own end is its last trigger time, or 0 when there are no triggers. Nested
    // scripts may run past it.
    endAssignT = atCount == 0 ? 0 : atT[atT.length - 1];    
  }

  /**
   * Sequences are reset first because init drops the references to them.
   */
  void reset() {
    // Reset any referenced SequenceRuntimes before we lose them
    if (atSequence != null) {
      for (int i = 0; i < atSequence.length; i++) {
        if (atSequence[i] != null) {
          atSequence[i].reset();
        }
      }
    }
    // An empty time array leaves zero triggers and an end time of 0.
    init("", null, null, null, null, null, new float[0], null, null, null, null, null, null, (String[][]) null);
  }
  
  /**
   * Performs a jump to the scene at a given time.
   * @returns true if jump was performed
   */
  public boolean jumpCurrent(float timeActionStarts) {
    if (!testPreconditions()) {
      return false;
    }

    scene.scriptStarted(this);

    // A negative start time is treated as the start.
    if (timeActionStarts < 0)
      timeActionStarts = 0;
    clearFlags();

    // Jump all before scripts to their ends
    if (beforeScript != null) {
      for (int i = 0; i < beforeScript.length; i++) {
        ScriptRuntime r = beforeScript[i];
        // Before scripts are jumped even if their preconditions fail; jumpCurrent then just
        // returns false.
        r.jumpCurrent(r.getDuration());
      }
    }

    for (atIndex = 0; atIndex < atCount; atIndex++) {
      // This also stops on a NaN time, since the comparison is then false.
      if (!(atT[atIndex] <= timeActionStarts)) {
        break;
      }
      updateAt(atIndex, 0, timeActionStarts, true);
    }

    // Are we done yet?
    if (timeActionStarts >= endAssignT) {
      // Any triggers still running?
      if (anyRunning) {
        // Past the last trigger but nested work remains, so end assignments wait until a later
        // step finds nothing running.
        phase = PHASE_PENDING;
      } else {
        setAssignments();
        phase = PHASE_DONE;
      }
    } else {
      phase = PHASE_RUNNING;
    }

    // Update .currentTime; update scene's currentScene and currentTime
    currentTime = timeActionStarts;
    scene.currentStateChanged(this);
    return true;
  }

  /**
   * Does a jump to the end, setting the Array state to
   * what it will be when the script ends.
   */
  public void jumpToEnd() {
    jumpCurrent(getDuration());
  }

  public boolean prepareToPlay() {
    if (!testPreconditions()) {
      // A nested script stepped after a failed prepare then ends at once instead of playing.
      phase = PHASE_DONE;
      return false;
    }

    scene.scriptStarted(this);
    currentTime = 0;
    phase = PHASE_BEFORE;
    clearFlags();

    if (beforeScript != null) {
      // Start the first before script whose preconditions hold
      beforeIndex = 0;
      while (beforeIndex < beforeScript.length) {
        ScriptRuntime r = beforeScript[beforeIndex];
        beforeScale = 1;
        if (beforeDuration[beforeIndex] >= 0) {
          // The scale maps the requested duration onto the script's own. For example, own 2s and
          // requested 1s gives 2/1.001, about 2, so it plays twice as fast. The 0.001 avoids
          // division by zero, and a negative duration leaves it unscaled.
          beforeScale = r.getDuration() / (0.001f + beforeDuration[beforeIndex]);
        }
        // Before scripts whose preconditions fail are skipped.
        if (r.prepareToPlay()) {
          break;
        }
        beforeIndex++;
      }
    }

    // Update scene's currentScene and currentTime
    scene.currentStateChanged(this);
    return true;
  }

  // Returns the before script being played, if any
  public ScriptRuntime getCurrentBefore() {
    if (phase == PHASE_BEFORE && beforeScript != null && beforeIndex < beforeScript.length) {
      return beforeScript[beforeIndex];
    }
    return null;
  }

  public boolean stepCurrent(float deltaTime) {
    if (phase == PHASE_DONE) {
      return true;
    }
    if (phase == PHASE_BEFORE) {
      if (beforeScript != null) {

        // Play the before scripts in order; each after the current one
        // is prepared before it is stepped.
        boolean inSerialTransitions = false;
        while (beforeIndex < beforeScript.length) {
          ScriptRuntime r = beforeScript[beforeIndex];
          // The first pass resumes the script already prepared. Later ones must be prepared first
          // and are skipped if their preconditions fail.
          if (inSerialTransitions) {
            beforeScale = 1;
            if (beforeDuration[beforeIndex] >= 0) {
              beforeScale = r.getDuration() / (0.001f + beforeDuration[beforeIndex]);
            }
          }
          if (!inSerialTransitions || r.prepareToPlay()) {
            if (!r.stepCurrent(deltaTime * beforeScale)) {
              // beforeIndex is kept so the next call resumes this script with its stored scale.
              return false;
            }
            inSerialTransitions = true;
          }
          beforeIndex++;
        }
      }

      // The main timeline starts at zero once all before scripts have finished.
      clearFlags();
      phase = PHASE_RUNNING;
      currentTime = 0;
      atIndex = 0;
    } else {
      currentTime += deltaTime;
    }

    // Run currently running triggers, due or not
    if (anyRunning) {
      // This is recomputed by updateAt for each trigger still running. Only triggers already
      // started are visited.
      anyRunning = false;
      for (int i = 0; i < atIndex; i++) {
        if (atRunning[i]) {
          updateAt(i, deltaTime, currentTime, false);
        }
      }
    }

    // Start new triggers
    if (phase == PHASE_RUNNING) {
      while (atIndex < atCount) {
        if (!(atT[atIndex] <= currentTime)) {
          break;
        }
        // A trigger not yet running gets its first run, so its assignments apply and its nested
        // script is prepared.
        updateAt(atIndex, 0, currentTime, false);
        atIndex++;
      }
    }

    boolean done = false;
    // Done only past the last trigger time with nothing running; later calls return true at once.
    if (currentTime >= endAssignT) {
      if (!anyRunning) {
        setAssignments();
        phase = PHASE_DONE;
        done = true;
      } else {
        phase = PHASE_PENDING;
      }
    }

    // Update scene's currentScene and currentTime
    scene.currentStateChanged(this);

    return done;
  }

  /**
   * Returns true if the movie's "preconditions" hold at
   * the "current" time.
   */
  public boolean testPreconditions() {
    if (pre != null) {
      for (int i = 1; i < pre.length; i += 2) {
        String v1 = scene.getVariable(pre[i - 1]);
        String v2 = pre[i];
        // Every pair must match exactly as strings.
        if (!v1.equals(v2)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Make the asssignments done at the end of the movie.
   * Done when movie is done.
   */
  public void setAssignments() {
    if (assign != null) {
      for (int i = 1; i < assign.length; i += 2) {
        // Pairs are applied in order, so a later pair for the same variable wins.
        scene.setVariable(assign[i - 1], assign[i]);
      }
    }
  }

  private float lastAtTime() {
    if (atT.length == 0) return 0;
    return atT[atT.length - 1];
  }

  private boolean computingDuration = false;

  /**
   * Returns the duration, in seconds, of the action in this
   * script, which is based on explicitly given timings, not
   * the sum of the media durations.
   */
  public float getDuration() {
    float dur = endAssignT;
    // The flag stops endless recursion when a script is reached again through its own nested
    // scripts.
    if (!computingDuration && atScript != null) {
      try {
        computingDuration = true;
        for (int i = 0; i < atCount; i++) {
          if (atScript[i] != null) {
            // A nested script ends at its start plus its duration; started at 3s and lasting 5s
            // gives 8s.
            float sd = atScript[i].getDuration() + atT[i];
            if (sd > dur) {
              dur = sd;
            }
          }
        }
      } finally {
        computingDuration = false;
      }
    }
    return dur;
  }

  private final void clearFlags() {
    for (int i = 0; i < atCount; ) {
      atRunning[i++] = false;
    }
    anyRunning = false;
  }

  /**
   * Issue the trigger for the scope at i.
   * The first run is the one where the trigger is not yet running.
   * @returns true if running with more to do, return false if done for now
   */
  private boolean updateAt(int i, float dt, float time, boolean jump) {
    boolean running = false;
    boolean first = !atRunning[i];
    float t = atT[i];

    if (first && atAssign != null && atAssign[i] != null) {
      String[] assigns = atAssign[i];
      for (int j = 1; j < assigns.length; j += 2) {
        scene.setVariable(assigns[j - 1], assigns[j]);
      }
    }

    if (atScript != null) {
      ScriptRuntime r = atScript[i];
      if (r != null) {
        running = true;
        if (jump) {
          r.jumpCurrent(time - t);
          running = r.phase != PHASE_DONE;
        } else if (first) {
          r.prepareToPlay();
        } else {
          running = !r.stepCurrent(dt);
        }
      }
    }

    // Endpoints
    float alpha = 0;
    float len = 0;
    int nextI = atNextIdx[i];
    // Only a later trigger defines a span to interpolate toward. A zero-length span snaps straight
    // to its end.
    if (nextI > i) {
      len = atT[nextI] - t;
      alpha = 1;
    }

    if (len > 0) {
      // For example, t 2, next trigger at 6 and time 3 give alpha 0.25.
      alpha = (time - t) / len;
      if (alpha > 1) { alpha = 1; }
    }

    // The trigger stays running until its span completes.
    if (nextI > i && alpha < 1) {
      running = true;
    }

    if (atView != null) {
      ViewRuntime[] rs = atView;
      ViewRuntime r1 = rs[i];
      if (r1 != null) {
        ViewRuntime r2 = (nextI > i) ? rs[nextI] : null;
        // The start view is used before the span begins or when there is no end view.
        if (r2 == null || alpha <= 0) {
          r1.setCurrent();
        } else {
          if (alpha >= 1) {
            r2.setCurrent();
          } else {
            ViewRuntime vr = new ViewRuntime();  // TODO reuse scratch spaces
            vr.setScene(scene);
            vr.setInterpolated(r1, r2, alpha).setCurrent();
          }
        }
      }
    }

    if (atSequence != null) {
      SequenceRuntime r = atSequence[i];
      float p = (atSequenceP != null) ? atSequenceP[i] : 0;
      String id = (atSequenceID != null) ? atSequenceID[i] : null;
      if (r != null) {
        // An explicit sequence ID takes precedence over position interpolation.
        if (id == null) {
          float nextP = p;
          if (nextI > i && atSequenceP != null) {
            nextP = atSequenceP[nextI];
          }
          // For example, p 0.2, next 0.6 and alpha 0.25 give 0.3.
          r.setCurrentP(p + alpha * (nextP - p));
        } else {
          r.setCurrentID(id);
        }
      }
    }

    if (running) {
      anyRunning = true;
      atRunning[i] = true;
      return true;
    }
    atRunning[i] = false;
    return false;
  }
}
