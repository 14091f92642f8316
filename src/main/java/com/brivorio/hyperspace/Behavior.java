/*
 * Holds one scripted action from a scene file and runs it against a named actor, which can be a
 * mesh, a hotspot set, other behaviors or the viewport. setState starts a run: it resolves the
 * actor by a case-insensitive name match, stops the chained next behavior and enters the delay
 * state, stamped with the scene clock. update(now) is called repeatedly and moves the run from
 * idle to delay, running and finished. When the delay ends, codes below DYNAMIC_BEHAVIORS act once
 * through dispatchAction, while the others record start values in captureStart and are then
 * interpolated linearly by applyTween until the duration ends. stop and resume pause a run by
 * shifting startTime, and write turns the parameters back into one scene-file line.
 */
package com.brivorio.hyperspace;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.PrintWriter;
import java.text.StringCharacterIterator;
import java.util.Enumeration;
import java.util.Vector;

/**
  * Behaviors in Hyperspace are "expressions" which describe changes to the
  * animation.  They are used to describe most of the dynamic features in a
  * Hyperspace presentation.
  * <p>
  * Unlike other parts of a presentation, they're not simply visible objects
  * in the scene with properties; instead, they're actions each with its own
  * list of actors and sub-behaviors.  Think of behaviors as little computer
  * programs...
  *
  * <ul>
  * <li><tt>setState</tt> is our entry point to get things moving (pun
  * intended).
  * <li><tt>update</tt> is where the work is done; <tt>dispatchAction</tt>
  * carries out the non-dynamic actions.
  * </ul>
  */
public final
class Behavior 
    extends EventHandler
{
    /**
     * Supplies the clock, the object, hotlist and behavior lists, and the view state. Nothing in
     * this class assigns it, so it must be set before setState, update or the control methods run.
     */
    AppContext scene;
    public static final boolean included = true;

    private String behaviorName;
    
    private float delay;
    /**
     * Whole milliseconds rounded from the delay in seconds; update compares elapsed time against
     * this value, not against delay.
     */
    private int delayMillis;
    
    private float duration;
    private int durationMillis;
    
    private String nextBehavior;
    /**
     * One of the ACTOR_TYPE_* values, or 0 when toActorType did not recognise the code; it decides
     * which scene list resolveActor searches.
     */
    private int actorType;
    private String actor;
    private int behaviorCode;
    private String hotSpot;
    private int materialParam;
    private int alphaParam;
    /**
     * Target palette of 96 packed entries: 32 for each of three channels, with the channel value
     * stored in the top five bits of its byte.
     */
    private int[] paletteParam;
    private Vector3 positionParam;
    private Vector3 orientationParam;
    private String newMaterial;
    /**
     * Built lazily by createMaterial and reused by later CHANGE_MATERIAL runs; setNewMaterialParam
     * clears it.
     */
    private Material cachedMaterial;
    
    private float cameraTheta;
    private float cameraPhi;
    private float cameraCx;
    private float cameraCy;
    private float cameraFov;
    
    /**
     * True when behaviorCode is at least DYNAMIC_BEHAVIORS. Both constructors and setBehaviorCode
     * recompute it, so it never lags the code.
     */
    private boolean dynamic;
    private boolean enabled = true;
    
    public static final int ACTOR_TYPE_OBJECT = 1;
    public static final int ACTOR_TYPE_STAMP = 2;
    public static final int ACTOR_TYPE_HOTLIST = 3;
    public static final int ACTOR_TYPE_BEHAVIOR = 4;
    public static final int ACTOR_TYPE_VIEWPORT = 5;
    
    // Non-dynamic behaviors.
    public static final int BEHAVIOR_SHOW = 1;
    public static final int BEHAVIOR_HIDE = 2;
    public static final int BEHAVIOR_ENABLE = 3;
    public static final int BEHAVIOR_DISABLE = 4;
    public static final int BEHAVIOR_DO_MOUSE_OVER = 5;
    public static final int BEHAVIOR_DO_MOUSE_CLICK = 6;
    public static final int BEHAVIOR_STOP = 7;
    public static final int BEHAVIOR_START = 8;
    public static final int BEHAVIOR_RESUME = 9;
    public static final int BEHAVIOR_CHANGE_MATERIAL = 10;
    // Dynamic behaviors.
    public static final int DYNAMIC_BEHAVIORS = 11;
    public static final int BEHAVIOR_CAMERA = 11;
    public static final int BEHAVIOR_CHANGE_ALPHA = 12;
    public static final int BEHAVIOR_SET_PALETTE = 13;
    public static final int BEHAVIOR_TRANSFORM_POSITION = 14;
    public static final int BEHAVIOR_TRANSFORM_ORIENTATION = 15;
    public static final int BEHAVIOR_TRANSFORM_BOTH = 16;
    
    /**
     * Caches the result of the name lookup. setActor resets it, and a failed lookup leaves it
     * false so the next setState searches again.
     */
    private boolean actorResolved = false;
    private Mesh sceneObject;
    private HotSpotSet hotList;
    /**
     * Filled with every behavior whose name matches the actor when the actor type is behavior;
     * dispatchAction forwards enable, disable and stop/start/resume to each of them.
     */
    private Vector subBehaviors = new Vector();
    

    //////////////////////////////////////////////////////// initialization


    public
    Behavior(String name,
	     int action,
	     String behaviorName,
	     float delay,
	     float duration,
	     String nextBehavior,
	     int actorType,
	     String actor,
	     int behaviorCode)
    {
        super(name, action, null, null);
	super.pending = true;
	
 	this.behaviorName = behaviorName;
	this.delay = delay;
	this.duration = duration;
	
	// Rounds to the nearest millisecond for non-negative delays, e.g. 0.0015 s gives 1.5 + 0.5 =
	// 2.0, truncated to 2.
	this.delayMillis = (int)(1000f * delay + 0.5f);
	this.durationMillis = (int)(1000f * duration + 0.5f);
	
	setNextBehavior(nextBehavior);
	this.actorType = actorType;
	this.actor = actor;
	this.behaviorCode = behaviorCode;
	this.dynamic = (behaviorCode >= DYNAMIC_BEHAVIORS);
    }
    

    public
    Behavior(Behavior proto)
    {
        // Copies the parameters only. Run state, resolved actor, sub-behaviors and the cached
        // material start fresh, so the copy resolves its own actor on first use.
        super(proto);
	super.pending = true;
	
	this.behaviorName = proto.behaviorName;
	this.delay = proto.delay;
	this.delayMillis = proto.delayMillis;
	this.duration = proto.duration;
	this.durationMillis = proto.durationMillis;
	setNextBehavior(proto.nextBehavior);
	this.actorType = proto.actorType;
	this.actor = proto.actor;

	this.behaviorCode = proto.behaviorCode;
	this.hotSpot = proto.hotSpot;
	this.materialParam = proto.materialParam;
	this.alphaParam = proto.alphaParam;
	
	// A new array and new vectors are built so that changing the copy's parameters does not change
	// the prototype's arrays or vectors.
	if (proto.paletteParam != null) {
	    this.paletteParam = new int[proto.paletteParam.length];
	    System.arraycopy(proto.paletteParam, 0, this.paletteParam, 0, this.paletteParam.length);
	}
	
	if (proto.positionParam != null) {
	    this.positionParam = new Vector3(proto.positionParam);
	}
	if (proto.orientationParam != null) {
	    this.orientationParam = new Vector3(proto.orientationParam);
	}
	
	this.newMaterial = proto.newMaterial;
	this.cameraTheta = proto.cameraTheta;
	this.cameraPhi = proto.cameraPhi;
	this.cameraCx = proto.cameraCx;
	this.cameraCy = proto.cameraCy;
	this.cameraFov = proto.cameraFov;
	
	
	this.dynamic = (behaviorCode >= DYNAMIC_BEHAVIORS);
    }
    

    public String
    toString()
    {
        return behaviorName;  
    }

    
    public String
    describe()
    {
        if (!enabled) {
            return behaviorName + " (disabled)";
        }
        // Indexed by the STATE_* constants 0 to 3.
        String[] stateNames = {"idle", "delay", "running", "finished"};
        // stop resets runState to idle but keeps the interrupted state in pausedState, so a
        // non-zero pausedState is reported ahead of runState.
        if (pausedState != 0) {
            return behaviorName + " (paused, was " + stateNames[pausedState] + ")";
        }
        return behaviorName + " (" + stateNames[runState] + ")";
    }


    public void
    setEnabled(boolean i)
    {
        enabled = i;
    }


    //////////////////////////////////////////////////////// param change methods
    
    

    public static int
    toActorType(String code)
    {
        // Maps the single-letter actor codes that write emits through typeCodes; any other code
        // gives 0, which getCandidates treats as having no list to search.
        if (code.equals("O")) return ACTOR_TYPE_OBJECT;
        if (code.equals("S")) return ACTOR_TYPE_STAMP;
        if (code.equals("H")) return ACTOR_TYPE_HOTLIST;
        if (code.equals("B")) return ACTOR_TYPE_BEHAVIOR;
        if (code.equals("V")) return ACTOR_TYPE_VIEWPORT;
	return 0;
    }
    

    public int
    getActorType()
    {
        return actorType;
    }
    

    public void
    setActorType(int type)
    {
        actorType = type;
    }
    

    public static int
    toBehavior(String code)
    {
        // Inverse of the codes printed by write. An unknown code gives 0, which is below
        // DYNAMIC_BEHAVIORS, so the behavior is non-dynamic and dispatchAction matches no case.
        if (code.equals("SH")) return BEHAVIOR_SHOW;
        if (code.equals("HI")) return BEHAVIOR_HIDE;
        if (code.equals("EN")) return BEHAVIOR_ENABLE;
        if (code.equals("DI")) return BEHAVIOR_DISABLE;
        if (code.equals("MM")) return BEHAVIOR_DO_MOUSE_OVER;
        if (code.equals("MC")) return BEHAVIOR_DO_MOUSE_CLICK;
        if (code.equals("ST")) return BEHAVIOR_STOP;
        if (code.equals("GO")) return BEHAVIOR_START;
        if (code.equals("RE")) return BEHAVIOR_RESUME;
        if (code.equals("CM")) return BEHAVIOR_CHANGE_MATERIAL;
        if (code.equals("CA")) return BEHAVIOR_CAMERA;
        if (code.equals("AL")) return BEHAVIOR_CHANGE_ALPHA;
        if (code.equals("PA")) return BEHAVIOR_SET_PALETTE;
        if (code.equals("TP")) return BEHAVIOR_TRANSFORM_POSITION;
        if (code.equals("TO")) return BEHAVIOR_TRANSFORM_ORIENTATION;
        if (code.equals("TB")) return BEHAVIOR_TRANSFORM_BOTH;
	return 0;
    }
    

    public void
    setBehaviorName(String str)
    {
        behaviorName = str;
    }
    

    public void
    setDelay(float f)
    {
	delay = f;
	// Keeps delayMillis in step with the seconds value using the same rounding as the constructor.
	delayMillis = (int)(1000f * f + 0.5f);
    }
    

    public float
    getDelay()
    {
	return delay;
    }
    
    
    public void
    setDuration(float f)
    {
	duration = f;
	// Same rounding as the delay; a zero duration makes update finish in the same call in which
	// the delay expires.
	durationMillis = (int)(1000f * f + 0.5f);
    }
    

    public float
    getDuration()
    {
	return duration;
    }
        
    
    public void
    setMaterialParam(int i)
    {
        materialParam = i;
    }
    

    public int
    getMaterialParam()
    {
        return materialParam;
    }
            
    
    public void
    setAlphaParam(int i)
    {
        alphaParam = i;
    }
    

    public int
    getAlphaParam()
    {
        return alphaParam;
    }
               
    
    public void
    setPaletteParam(String palette)
    {
        // stringToPalette returns null unless the string has exactly 96 characters. With a null
        // palette, getPaletteParam returns a pair of quote characters.
        paletteParam = stringToPalette(palette);
    }
    

    public String
    getPaletteParam()
    {
        return paletteToStringBuffer(paletteParam).toString();
    }
    
    
    public void
    setPositionParam(Vector3 v)
    {
        positionParam = v;
    }
    

    public Vector3
    getPositionParam()
    {
        return positionParam;
    }
        
    
    public void
    setOrientationParam(Vector3 v)
    {
        orientationParam = v;
    }
    

    public Vector3
    getOrientationParam()
    {
        return orientationParam;
    }
        
    
    public void
    setNewMaterialParam(String s, ModelArchive ma)
    {
        // The same name is handed to setFile. Clearing the cache makes the next createMaterial
        // build from the new name.
        newMaterial = s;
	setFile(s, ma);
	cachedMaterial = null;
    }
    

    public String
    getNewMaterialParam()
    {
        return newMaterial;
    }
        
    
    public void
    setHotSpotParam(String s)
    {
        hotSpot = s;
    }
    

    public String
    getHotSpotParam()
    {
        return hotSpot;
    }
        
    
    public void
    setCameraParam(float theta, float phi, float cx, float cy, float fov)
    {
        cameraTheta = theta;
        cameraPhi = phi;
        cameraCx = cx;
        cameraCy = cy;
        cameraFov = fov;
    }
    
    /**
     * ret must hold at least five elements, filled in the order theta, phi, cx, cy, fov.
     */
    public void
    getCameraParam(float[] ret)
    {
        ret[0] = cameraTheta;
        ret[1] = cameraPhi;
        ret[2] = cameraCx;
        ret[3] = cameraCy;
        ret[4] = cameraFov;
    }
            
    
    public void
    setBehaviorCode(int i)
    {
	behaviorCode = i;
        dynamic = (behaviorCode >= DYNAMIC_BEHAVIORS);
    }
    

    public int
    getBehaviorCode()
    {
        return behaviorCode;
    }
    

    public void
    setNextBehavior(String s)
    {
        // An empty name is stored as null so that notifyBehaviors returns early and write prints
        // an empty quoted string.
        if (s == null || s.equals("")) nextBehavior = null;
        else nextBehavior = s;
    }
    

    public String
    getNextBehavior()
    {
        return nextBehavior;
    }
    

    public void
    setActor(String s)
    {
        actor = s;
	// Forces resolveActor to search again and drops behaviors collected for the old actor name.
	actorResolved = false;
	subBehaviors.removeAllElements();
    }
    

    public String
    getActor()
    {
        return actor;
    }
    

    //////////////////////////////////////////////////////// state execution

    int runState;
    /**
     * Non-idle only while stopped: the state that stop interrupted, which resume restores.
     */
    int pausedState;
    /**
     * Scene time at which stop was called; resume adds the time since then to startTime.
     */
    long pausedAt;
    private static final int STATE_IDLE = 0;
    private static final int STATE_DELAY = 1;
    private static final int STATE_RUNNING = 2;
    private static final int STATE_FINISHED = 3;
    /**
     * When set, a finished run drops back to idle and sends START to the next behavior. TURN_OFF,
     * onClick() and start() set it.
     */
    boolean turnedOff;
    
    
    // Given a clicked or moused over hotspot, determine what to do, probably
    // doing it.
    //
    public void
    setState(int v, Hotspot spot)
    {
	// Disabled behaviors and NO_CHANGE events leave the state untouched.
	if (!enabled || v == Hotspot.NO_CHANGE) {
	    return;
	}
        // TURN_OFF does not interrupt a run; it only lets a finished run return to idle on the
        // next update.
        if (v == Hotspot.TURN_OFF) {
	    turnedOff = true;
	    return;
	}
        // With no actor found nothing starts, and runState is unchanged.
        if (!resolveActor()) {
	    return;
	}
	
	// Click handlers always return to idle after finishing. Mouse-over handlers stay finished, so
	// a repeat mouse-over is ignored until a TURN_OFF arrives.
	turnedOff = onClick();
	// A run already in delay, running or finished is not restarted.
	if (runState != STATE_IDLE) return;
	// The chained behavior is stopped now and restarted with START only when this run finishes and
	// turnedOff is set.
	notifyBehaviors(BEHAVIOR_STOP);

	// Discards any earlier pause so that a later resume cannot revive the old run.
	pausedState = STATE_IDLE;
	
	// This behavior has to wait until the delay has expired.
	enterState(STATE_DELAY);
	// update measures the delay from this scene-clock stamp.
	startTime = scene.currentTimeMillis();
    }
    
    
    private void
    enterState(int v)
    {
	runState = v;
	ComponentUtils.noop();
    }
	
    
    // Advances the behavior's state machine to the given time.
    //
    void
    update(long now)
    {
	// The branches fall through, so one call can end the delay, start running and, with a zero
	// duration, finish as well.
	if (runState == STATE_IDLE) {
	    return;
	}
	else if (runState == STATE_DELAY) {
	    if (now - startTime < delayMillis) return;
	    // The time has arrived for the behavior to do its actions.
	    enterState(STATE_RUNNING);
	    // Advancing by exactly the delay rather than setting startTime to now keeps the tween on
	    // schedule. E.g. delay 500, started at 1000, first update at 1530: startTime becomes 1500
	    // and dt is 30.
	    startTime += delayMillis;
	    if (dynamic) {
		// Start values must be captured before the first applyTween, which reads the deltas
		// computed here.
		captureStart();
	    }
	    else {
		dispatchAction();
	    }
	}
	if (runState == STATE_RUNNING) {
	    int dt = (int)(now - startTime);
	    // The last step uses t equal to durationMillis so the target is reached exactly, not
	    // overshot by the late dt.
	    if (dt >= durationMillis) {
		if (dynamic) {
		    applyTween(durationMillis);
		}
		else if (behaviorCode == BEHAVIOR_DO_MOUSE_OVER) {
		    if (hotList != null) {
			hotList.activateByName(hotSpot, MOUSE_OVER, false);
			scene.hotSpotsChanged = true;
		    }
		}
		enterState(STATE_FINISHED);
	    }
	    else {
		if (dynamic) {
		    applyTween(dt);
		}
	    }
	}
	if (runState == STATE_FINISHED) {
	    // Returning to idle lets setState start the behavior again, and START restarts the chained
	    // behavior that setState stopped.
	    if (turnedOff) {
		enterState(STATE_IDLE);
		notifyBehaviors(BEHAVIOR_START);
	    }
	}
    }

    
    /**
     * Scene time at which the delay began; once running, it is moved forward to the moment the
     * delay ended.
     */
    long startTime;
    /**
     * Start values and start-to-target differences used by applyTween as start plus delta times t
     * over duration.
     */
    Vector3 startPosition;
    Vector3 positionDelta;
    Vector3 startAngles;
    Vector3 anglesDelta;
    Vector3 startCamera;
    Vector3 cameraDelta;
    int startAlpha;
    int alphaDelta;
    int[] startPalette;
    int[] paletteDelta;
        
    
    private void
    captureStart()
    {
	// A missing position is treated as the origin, so the delta equals the target.
	if (positionParam != null && sceneObject != null) {
	    Vector3 pos = sceneObject.getPosition();
	    if (pos == null) {
		startPosition = new Vector3();
	    }
	    else {
		startPosition = new Vector3(pos);
	    }
	    positionDelta = new Vector3(positionParam);
	    positionDelta.subtract(startPosition);
	}
	
	if (orientationParam != null && sceneObject != null) {
	    Orientation orient = sceneObject.getOrientation();
	    if (orient == null) {
		startAngles = new Vector3();
	    }
	    else {
		startAngles = new Vector3(orient.angles);
	    }
	    anglesDelta = new Vector3(orientationParam);
	    anglesDelta.subtract(startAngles);
	}
	
	// Camera targets: the roll target is 0, cx and cy are fractions of the view width and height,
	// and the field of view is turned into a scale. startAngles is shared with the orientation
	// fields.
	if (behaviorCode == BEHAVIOR_CAMERA) {
	    startAngles = new Vector3(scene.viewTheta, scene.viewPhi, scene.viewRoll);
	    anglesDelta = new Vector3(cameraTheta, cameraPhi, 0);
	    anglesDelta.subtract(startAngles);
	    
	    startCamera = new Vector3(scene.viewCx, scene.viewCy, scene.viewScale);
	    cameraDelta = new Vector3(scene.viewWidth * cameraCx,
				      scene.viewHeight * cameraCy,
				      AppContext.fovToScale(cameraFov));
	    cameraDelta.subtract(startCamera);
	}
	
	if (behaviorCode == BEHAVIOR_CHANGE_ALPHA && sceneObject != null) {
	    // Alpha is read from the material at index materialParam of the actor.
	    startAlpha = sceneObject.getMaterial(materialParam).getAlpha();
	    alphaDelta = alphaParam - startAlpha;
	}

	if (behaviorCode == BEHAVIOR_SET_PALETTE && sceneObject != null) {
	Material material = sceneObject.getMaterial(materialParam);
	    startPalette = new int[96];
	    // A material without a palette is first given the identity ramp so there is a start
	    // palette to tween from.
	    if (material.getRGBPalette() == null) {
		material.setRGBPalette(identityPalette());
	    }
	    System.arraycopy(material.getRGBPalette(), 0, startPalette, 0, 96);
	    paletteDelta = new int[96];
	    // 32 entries per channel; channel j's entries are shifted down by j bits.
	    int k = 0;
	    for (int j = 0; j < 24; j += 8) {
		for (int i = 0; i < 32; i++, k++) {
	            // Alpha bytes cancel in the subtraction. E.g. for a middle-channel entry (j = 8),
	            // target 0xFF005000 and start 0xFF003800 give delta 0x1800 >> 8 = 24, and the
	            // start becomes 0x38 = 56.
	            paletteDelta[k] = (paletteParam[k] - (startPalette[k])) >> j;
	            startPalette[k] = (startPalette[k] >> j) & 0xFF;
		}
	    }
	}
    }

    
    private void
    applyTween(int t)
    {
	// E.g. start (0,0,0), target (10,0,0), duration 2000 and t 500 give a scale of 0.25, so the
	// position is (2.5,0,0). With a zero duration the full delta is used, which is the target.
	if ((behaviorCode == BEHAVIOR_TRANSFORM_POSITION ||
	    behaviorCode == BEHAVIOR_TRANSFORM_BOTH)
	    && sceneObject != null && positionDelta != null) {
	    Vector3 pos = sceneObject.getPosition();
	    if (pos == null) {
		pos = new Vector3();
	    }
	    pos.set(positionDelta);
	    if (durationMillis != 0) {
		pos.scale((float)t / (float)durationMillis);
	    }
	    pos.add(startPosition);
	    sceneObject.setPosition(pos);
	}
	if ((behaviorCode == BEHAVIOR_TRANSFORM_ORIENTATION ||
	    behaviorCode == BEHAVIOR_TRANSFORM_BOTH)
	    && sceneObject != null && anglesDelta != null) {
	    Orientation orient = sceneObject.getOrientation();
	    if (orient == null) {
		orient = new Orientation();
	    }
	    // The orientation's own angle vector is overwritten in place and then handed back through
	    // setAngles and setOrientation.
	    Vector3 angles = orient.angles;
	    angles.set(anglesDelta);
	    if (durationMillis != 0) {
		angles.scale((float)t / (float)durationMillis);
	    }
	    angles.add(startAngles);
	    orient.setAngles(angles);
	    sceneObject.setOrientation(orient);
	}
	
	// Only viewport actors move the camera. Values go into desiredView's desired_* fields; the
	// roll component is computed but not written.
	if (behaviorCode == BEHAVIOR_CAMERA && actorType == Behavior.ACTOR_TYPE_VIEWPORT) {
	    Camera desiredView = scene.desiredView;

	    Vector3 v = new Vector3();
	    v.set(anglesDelta);
	    if (durationMillis != 0) {
		v.scale((float)t / (float)durationMillis);
	    }
	    v.add(startAngles);
	    desiredView.desired_theta = v.x;
	    desiredView.desired_phi = v.y;
	    
	    v.set(cameraDelta);
	    if (durationMillis != 0) {
		v.scale((float)t / (float)durationMillis);
	    }
	    v.add(startCamera);

	    desiredView.desired_cx = v.x;
	    desiredView.desired_cy = v.y;
	    desiredView.desired_scale = v.z;

	    // The toolbar zoom is kept in step by turning the tweened scale back into a field of view.
	    if (scene.toolbar != null) {
		scene.toolbar.setZoom(scene.fovToZoom(AppContext.scaleToFov(v.z)));
	    }
	}
	
	if (behaviorCode == BEHAVIOR_CHANGE_ALPHA && sceneObject != null) {
	    int newAlpha;
	    if (durationMillis == 0) {
		newAlpha = alphaParam;
	    }
	    else {
		// Multiplying before dividing keeps integer precision. E.g. start 255, target 0, duration
		// 1000, t 400: 255 + (-255 * 400) / 1000 = 153.
		newAlpha = startAlpha + alphaDelta * t / durationMillis;
	    }
            Material material = sceneObject.getMaterial(materialParam);
	    // setAlpha is skipped when the value is unchanged between updates.
	    if (material.getAlpha() != newAlpha) {
		material.setAlpha(newAlpha);
	    }
	}
	
	if (behaviorCode == BEHAVIOR_SET_PALETTE && sceneObject != null) {
            int[] p = sceneObject.getMaterial(materialParam).getRGBPalette();
	    int k = 0;
	    for (int j = 0; j < 24; j += 8) {
		for (int i = 0; i < 32; i++, k++) {
		    if (durationMillis == 0) {
			p[k] = paletteParam[k];
		    }
		    else {
			// Each entry is rebuilt opaque, with only channel j set. Continuing the example,
			// duration 1000 and t 500 give 56 + 24 * 500 / 1000 = 68, stored as 68 << 8.
			p[k] = 0xFF000000 // alpha
			    | (((startPalette[k] + (paletteDelta[k] * t) / durationMillis) & 0xFF) << j);
		    }
		}
	    }
	    // The palette array is changed in place, so the scene is flagged through setDirty.
	    scene.setDirty();
	}
    }

    
    private void
    dispatchAction()
    {
        // Runs once when the delay ends, for non-dynamic codes only. An action whose actor was not
        // found is skipped without a message.
        switch (behaviorCode) {
        case BEHAVIOR_SHOW:
        case BEHAVIOR_HIDE: {
	    if (sceneObject != null) {
          	sceneObject.setShowing(behaviorCode == BEHAVIOR_SHOW);
	    }
            break;
        }
        case BEHAVIOR_ENABLE:
        case BEHAVIOR_DISABLE: {
            if (hotList != null) {
                hotList.setEnabled(behaviorCode == BEHAVIOR_ENABLE);
            }
            // Enable and disable also reach every collected sub-behavior, changing whether they
            // respond to setState.
            if (subBehaviors.size() > 0) {
                for (Enumeration i = subBehaviors.elements(); i.hasMoreElements();) {
                    ((Behavior)i.nextElement()).setEnabled(behaviorCode == BEHAVIOR_ENABLE);
                }
            }
            break;
        }
        // The hotspot stays active for the duration; update or stop deactivates it.
        case BEHAVIOR_DO_MOUSE_OVER: {
            if (hotList != null) {
                hotList.activateByName(hotSpot, MOUSE_OVER, true);
		scene.hotSpotsChanged = true;
            }
            break;
        }
        case BEHAVIOR_DO_MOUSE_CLICK: {
            if (hotList != null) {
                hotList.activateByName(hotSpot, MOUSE_CLICK, true);
		scene.hotSpotsChanged = true;
            }
            break;
        }
        case BEHAVIOR_STOP:
        case BEHAVIOR_START:
        // Each sub-behavior receives the same control code through dispatchControl.
        case BEHAVIOR_RESUME: {
            if (subBehaviors.size() > 0) {
                for (Enumeration i = subBehaviors.elements(); i.hasMoreElements();) {
                    ((Behavior)i.nextElement()).dispatchControl(behaviorCode);
                }
            }
            break;
        }
        case BEHAVIOR_CHANGE_MATERIAL: {
	    // The material is built once and cached. A viewport actor uses it as the background image;
	    // a mesh gets it at index materialParam.
	    Material material = createMaterial();
	    if (material != null) {
        	if (sceneObject != null) {
        	    sceneObject.setMaterial(materialParam, material);
        	}
	        if (actorType == Behavior.ACTOR_TYPE_VIEWPORT) {
		    scene.setBackgroundImage(material);
	        }
	    }
            break;
        }
        }
    }
    

    private void
    dispatchControl(int v)
    {
        // Only START, STOP and RESUME have an effect; other codes are ignored.
        if (v == BEHAVIOR_START) {
            start();
	}
        else if (v == BEHAVIOR_STOP) {
            stop();
	}
        else if (v == BEHAVIOR_RESUME) {
            resume();
	}
    }
    

    public void
    start()
    {
        // setState ignores the request if the behavior is disabled or already active. Setting
        // turnedOff afterwards makes even a mouse-over behavior return to idle and chain when it
        // finishes.
        setState(Hotspot.TURN_ON, null);
	turnedOff = true;
    }
    
    
    /**
     * startTime is an offset in milliseconds into the timeline, delay included. E.g. delay 500 and
     * offset 800: startTime becomes now − 800, and the next update enters running with dt = 300.
     */
    public void
    start(int startTime)
    {
	start();
	if (runState == STATE_DELAY) {
	    this.startTime = scene.currentTimeMillis() - startTime;
	}
	else if (runState == STATE_RUNNING) {
	    // Reached only if the behavior was already running before the call, since a fresh start is
	    // left in the delay state.
	    this.startTime = scene.currentTimeMillis() - (startTime - delayMillis);
	}
    }
    

    public void
    stop()
    {
	// An idle behavior has nothing to pause, so pausedState stays as it was.
	if (runState == STATE_IDLE) return;
	this.pausedState = runState;
	this.pausedAt = scene.currentTimeMillis();
	// A mouse-over activated when the delay ended would otherwise stay active while paused.
	if (behaviorCode == BEHAVIOR_DO_MOUSE_OVER) {
	    if (hotList != null) {
		hotList.activateByName(hotSpot, MOUSE_OVER, false);
		scene.hotSpotsChanged = true;
	    }
	}
	enterState(STATE_IDLE);
    }
    
    
    public void
    resume()
    {
	// E.g. stopped at 3000 and resumed at 4500: startTime moves forward by 1500, so the pause does
	// not count toward delay or duration.
	if (pausedState == STATE_IDLE) return;	
	long timePaused = scene.currentTimeMillis() - pausedAt;
	enterState(pausedState);
	pausedState = STATE_IDLE;
	startTime += timePaused;
    }
    
    
    private void
    notifyBehaviors(int v)
    {
        // Every behavior in the scene whose name matches nextBehavior, ignoring case, receives the
        // control code, so duplicate names all respond.
        if (nextBehavior == null) {
	    return;
	}
	for (Enumeration i = scene.behaviors.elements(); i.hasMoreElements();) {
	    Behavior b = (Behavior)i.nextElement();
	    if (b.toString().equalsIgnoreCase(nextBehavior)) {
		b.dispatchControl(v);
	    }
	}
    }


    //////////////////////////////////////////////////////// internal utilities


    public Vector
    getCandidates()
    {
	// The scene list to search by name. Viewport and unknown types return null, meaning there is
	// no actor to look up.
	Vector v = null;
	switch (actorType) {
	case ACTOR_TYPE_OBJECT:
	case ACTOR_TYPE_STAMP:
	    v = scene.objects;
	    break;
	case ACTOR_TYPE_HOTLIST:
	    v = scene.hotLists;
	    break;
	case ACTOR_TYPE_BEHAVIOR:
	    v = scene.behaviors;
	    break;
	case ACTOR_TYPE_VIEWPORT:
	    break;
	}
	return v;
    }
    
    
    private boolean
    resolveActor()
    {
	if (actorResolved) return true;
	
	Vector v = getCandidates();
	// With no list there is nothing to bind, so the lookup counts as done.
	if (v == null) {
	    actorResolved = true;
	    return true;
	}
	for (Enumeration i = v.elements(); i.hasMoreElements();) {
	    Object o = i.nextElement();
	    // Candidates are matched by their toString value, ignoring case.
	    if (!o.toString().equalsIgnoreCase(actor)) {
		continue;
	    }
	    actorResolved = true;
	    switch (actorType) {
	    case ACTOR_TYPE_OBJECT:
	    case ACTOR_TYPE_STAMP:
		sceneObject = (Mesh)o;
		break;
	    case ACTOR_TYPE_HOTLIST:
		hotList = (HotSpotSet)o;
		break;
	    // Behavior actors keep scanning and collect every match; the other types stop at the first
	    // match.
	    case ACTOR_TYPE_BEHAVIOR:
		subBehaviors.addElement(o);
		continue;
	    case ACTOR_TYPE_VIEWPORT:
		break;
	    }
	    break;
	}
	// The warning repeats on each attempt, because actorResolved stays false and setState retries.
	if (!actorResolved) {
	    System.err.println("Warning: Behavior " + behaviorName
		+ " is unable to resolve actor " + actor);
	    return false;
	}
	return true;
    }
    
    
    Material
    createMaterial()
    {
        // The material is reused once built; without a scene nothing can be built and null is
        // returned.
        if (cachedMaterial != null) return cachedMaterial;
	if (scene == null) return null;
	
        try {
	    // With no bytes the material is made from the name alone. Otherwise the bytes are decoded
	    // into an image with the AWT Toolkit and attached.
	    if (super.bytes == null) {
		cachedMaterial = new Material(scene, null, newMaterial, false);
	    }
	    else {
		cachedMaterial = new Material(scene, null, newMaterial, false);
		
		Toolkit tk = Toolkit.getDefaultToolkit();
		Image image = tk.createImage(super.bytes);
		cachedMaterial.setImage(image);
		// Any exception from flushing the image is ignored and the material is kept.
		try {
		    image.flush();
		}
		catch (Exception exx) {}
	    }
        }
        catch (Exception ex) {
            // Any failure while building leaves the cache null, so CHANGE_MATERIAL does nothing
            // and the next run tries again.
            ex.printStackTrace();
	    cachedMaterial = null;
	}
	return cachedMaterial;
    }


    //////////////////////////////////////////////////////// output to scene file
    
    
    public void
    write(PrintWriter out)
    {
        // Output the actor-type code from this array.
        String[] typeCodes = {"", "O", "S", "H", "B", "V"};
        
        // actorType indexes typeCodes directly, so it must lie in 0 to 5. " C " or " M " records
        // whether onClick() is true, and the behavior code and its parameters follow on the same
        // line.
        out.print("B " + quote(getName()) + (onClick() ? " C " : " M ")
	    + quote(behaviorName)
            + " " + delay + " " + duration
            + " " + quote(nextBehavior)
            + " " + typeCodes[actorType] + " " + quote(actor) + " ");
        
        switch (behaviorCode) {
        case BEHAVIOR_SHOW:
            out.println("SH");
            break;
        case BEHAVIOR_HIDE:
            out.println("HI");
            break;
        case BEHAVIOR_ENABLE:
            out.println("EN");
            break;
        case BEHAVIOR_DISABLE:
            out.println("DI");
            break;
        case BEHAVIOR_DO_MOUSE_OVER:
            out.println("MM " + quote(hotSpot));
            break;
        case BEHAVIOR_DO_MOUSE_CLICK:
            out.println("MC " + quote(hotSpot));
            break;
        case BEHAVIOR_STOP:
            out.println("ST");
            break;
        case BEHAVIOR_START:
            out.println("GO");
            break;
        case BEHAVIOR_RESUME:
            out.println("RE");
            break;
        case BEHAVIOR_CHANGE_MATERIAL: {
            // Only the file name of the material is written, with any directories dropped.
            out.println("CM " + materialParam
                + " " + quote(basename(newMaterial)));
            break;
        }
        case BEHAVIOR_CHANGE_ALPHA:
            out.println("AL " + materialParam
                + " " + alphaParam);
            break;
        case BEHAVIOR_SET_PALETTE:
            out.println("PA " + materialParam
                + " \"" + paletteToStringBuffer(paletteParam) + "\"");
            break;
        case BEHAVIOR_CAMERA: {
            out.println("CA " + formatFloat(cameraTheta) 
                + " " + formatFloat(cameraPhi)
                + " " + formatFloat(cameraCx)
                + " " + formatFloat(cameraCy)
                + " " + formatFloat(cameraFov));
            break;
        }
        case BEHAVIOR_TRANSFORM_POSITION: {
            // A missing vector is replaced by a new Vector3() before printing, so writing also
            // changes the behavior's parameters.
            if (positionParam == null) {
                positionParam = new Vector3();
            }
            out.println("TP " + formatFloat(positionParam.x)
                + " " + formatFloat(positionParam.y)
                + " " + formatFloat(positionParam.z));
            break;
        }
        case BEHAVIOR_TRANSFORM_ORIENTATION: {
            if (orientationParam == null) {
                orientationParam = new Vector3();
            }
            out.println("TO " + formatFloat(orientationParam.x)
                + " " + formatFloat(orientationParam.y)
                + " " + formatFloat(orientationParam.z));
            break;
        }
        case BEHAVIOR_TRANSFORM_BOTH: {
            if (positionParam == null) {
                positionParam = new Vector3();
            }
            if (orientationParam == null) {
                orientationParam = new Vector3();
            }
            out.println("TB " + formatFloat(positionParam.x)
                + " " + formatFloat(positionParam.y)
                + " " + formatFloat(positionParam.z)
                + " " + formatFloat(orientationParam.x)
                + " " + formatFloat(orientationParam.y)
                + " " + formatFloat(orientationParam.z));
            break;
        }
        }
    }

    
    private String
    basename(String filePath)
    {
        // E.g. "tex/wood.gif" gives "wood.gif"; a name without '/' is returned unchanged.
        if (filePath == null) return "";
	int slash = filePath.lastIndexOf('/');
	if (slash != -1) return filePath.substring(slash+1);
	else return filePath;
    }

    
    private String
    quote(String s)
    {
	// null is written as a pair of quote characters, which setNextBehavior reads back as no next
	// behavior.
	return (s == null) ? "\"\"" : ("\"" + escape(s) + "\"");
    }
    
    static String
    escape(String s)
    {
	// Newlines, backslashes and quotes get a backslash prefix, e.g. a"b becomes a\"b, so the value
	// stays inside one quoted field on one line.
	StringBuffer sb = new StringBuffer(s.length() + 10);
	StringCharacterIterator i = new StringCharacterIterator(s);
	for (char ch = i.first(); ch != StringCharacterIterator.DONE; ch = i.next()) {
	    if (ch == '\n') {
		sb.append("\\n");
	    } else if (ch == '\\') {
		sb.append("\\\\");
	    } else if (ch == '\"') {
		sb.append("\\\"");
	    }
	    else sb.append(ch);
	}
	return sb.toString();
    }
    

    public static StringBuffer
    paletteToStringBuffer(int[] p)
    {
	StringBuffer sb = new StringBuffer(96);
	if (p == null) {
	    return sb.append("\"\"");
	}
	int k = 0;
	for (int j = 0; j < 24; j += 8) {
	    for (int i = 0; i < 32; i++, k++) {
	        // Writes the five bits at positions 3 + j to 7 + j as one base-32 digit, giving 96
	        // characters. E.g. middle-channel entry 0xFF005000 gives (0xFF005000 >> 11) & 0x1F =
	        // 10, written as "a".
	        sb.append(Integer.toString((p[k] >> (3 + j)) & 0x1F, 32));
	    }
	}
	return sb;
    }
    
    
    public static int[]
    stringToPalette(String s)
    {
	// Inverse of paletteToStringBuffer. Each digit is shifted back into the top five bits of its
	// channel byte, so the low three bits are always zero. E.g. "a" at a middle-channel position
	// gives 0xFF005000.
	if (s.length() != 96) return null;
	int[] p = new int[96];
	int k = 0;
	for (int j = 0; j < 24; j += 8) {
	    for (int i = 0; i < 32; i++, k++) {
	        p[k] = 0xFF000000 // alpha
			| (Character.digit(s.charAt(k), 32) << (3 + j));
	    }
	}
	return p;
    }
    
    
    public static int[]
    identityPalette()
    {
        int[] p = new int[96];
	int k = 0;
	for (int j = 0; j < 24; j += 8) {
	    for (int i = 0; i < 32; i++, k++) {
	        // Channel j entry i is i << (3 + j): a ramp from 0 to 248 in steps of 8, e.g. i = 31
	        // gives 248.
	        p[k] = 0xFF000000 // alpha
			| (i << (3 + j));
	    }
	}
	return p;
    }

	
    private String
    formatFloat(float f)
    {
	// Magnitudes below 0.001 are written as "0". This also keeps Float.toString from using
	// exponent notation for very small values, e.g. 0.0004 is written as "0".
	return (Math.abs(f) < 0.001) ? "0" : Float.toString(f);
    }
}
