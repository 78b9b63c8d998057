/*
 * Throws three dice with Bullet physics and plays the throw back as an animation. A button press
 * calls simulate, which runs the whole throw at once on three physics-only dice. It records their
 * world transforms after each 1/60 s step into a flat list, three matrices per frame, until the
 * dice rest, and may re-orient recorded dice depending on the previous throw's sum. render then
 * takes one frame per call and assigns it to three display dice that live outside the physics
 * world. Assets load asynchronously: doneLoading builds the table once the AssetManager finishes,
 * and until then loading blocks both playback and throws.
 */
package com.evratix.dice;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.bullet.Bullet;
import com.badlogic.gdx.physics.bullet.collision.btBroadphaseInterface;
import com.badlogic.gdx.physics.bullet.collision.btCollisionConfiguration;
import com.badlogic.gdx.physics.bullet.collision.btCollisionDispatcher;
import com.badlogic.gdx.physics.bullet.collision.btConvexHullShape;
import com.badlogic.gdx.physics.bullet.collision.btDbvtBroadphase;
import com.badlogic.gdx.physics.bullet.collision.btDefaultCollisionConfiguration;
import com.badlogic.gdx.physics.bullet.collision.btDispatcher;
import com.badlogic.gdx.physics.bullet.collision.btStaticPlaneShape;
import com.badlogic.gdx.physics.bullet.dynamics.btConstraintSolver;
import com.badlogic.gdx.physics.bullet.dynamics.btDiscreteDynamicsWorld;
import com.badlogic.gdx.physics.bullet.dynamics.btDynamicsWorld;
import com.badlogic.gdx.physics.bullet.dynamics.btSequentialImpulseConstraintSolver;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ArrayMap;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

public class Game extends ApplicationAdapter {

	public AssetManager assets;
	/**
	 * True from create until doneLoading has built the scene; while it is set, render skips
	 * playback and both buttons ignore presses.
	 */
	public boolean loading;

	public Environment environment;
	public PerspectiveCamera cam;
	public ModelBatch modelBatch;
	public Stage controlsStage;
	public SpriteBatch spriteBatch;

	/**
	 * Everything drawn each frame: the ground, four walls and the three display dice, which are
	 * also held in dices.
	 */
	public Array<GameObject> instances;
	public Array<GameObject> dices;
	/**
	 * Dice that exist only in the physics world and are never drawn; simulate drives them and
	 * copies their transforms into the replay.
	 */
	public Array<GameObject> simulationDices;
	ArrayMap<String, GameObject.Constructor> constructors;
	/**
	 * Width over height, taken once in create; it sets how far the side walls sit from the centre.
	 */
	float windowRatio;
	/**
	 * Sum of the last throw's three faces; it is 0 before the first throw, so none of the
	 * re-orientation branches in simulate match.
	 */
	int sum = 0;

	public Sound dieShuffleSound;
	public Sound dieThrowSound;

	public Array<Sound> dieThrowSounds;
	public Array<Sound> dieShuffleSounds;

	/**
	 * Recorded playback, flat: matrices 3k, 3k+1 and 3k+2 are dice 0, 1 and 2 in frame k. render
	 * removes from the front, and simulate replaces the whole list.
	 */
	private Array<Matrix4> replayData;
	/**
	 * Angle choices in degrees for generateRotation: one from the first list is applied about x,
	 * one from the second about y or z.
	 */
	private Array<Integer> xRotations;
	private Array<Integer> yzRotations;

	/**
	 * Collision group and mask bits: static bodies use group 256 and dice group 512, and both
	 * collide with every group because the mask is all ones.
	 */
	static final short ALL_FLAG = -1;
	static final short OBJECT_FLAG = 1 << 9;
	static final short STATIC_FLAG = 1 << 8;
	/**
	 * Throw side: dice start at x = 6 times this value and are pushed along x times its negative,
	 * so toward the centre.
	 */
	static final short FROM_LEFT = -1;
	static final short FROM_RIGHT = 1;

	btCollisionConfiguration collisionConfig;
	btDispatcher dispatcher;
	btBroadphaseInterface broadphase;
	btDynamicsWorld dynamicsWorld;
	btConstraintSolver constraintSolver;

	private Texture buttonTexture;

	@Override
	public void create() {

		// Bullet's native library has to be loaded before any bt object is created.
		Bullet.init();

		collisionConfig = new btDefaultCollisionConfiguration();
		dispatcher = new btCollisionDispatcher(collisionConfig);
		broadphase = new btDbvtBroadphase();
		constraintSolver = new btSequentialImpulseConstraintSolver();
		dynamicsWorld = new btDiscreteDynamicsWorld(dispatcher, broadphase, constraintSolver, collisionConfig);
		dynamicsWorld.setGravity(new Vector3(0, -100f, 0));

		environment = new Environment();
		environment.set(new ColorAttribute(ColorAttribute.AmbientLight, 0.4f, 0.4f, 0.4f, 1f));
		environment.add(new DirectionalLight().set(0.8f, 0.8f, 0.8f, -1f, -0.8f, -0.2f));
		modelBatch = new ModelBatch();
		spriteBatch = new SpriteBatch();

		dieThrowSounds = new Array<>();
		dieThrowSounds.add(Gdx.audio.newSound(Gdx.files.internal("dieThrow1.wav")));
		dieThrowSounds.add(Gdx.audio.newSound(Gdx.files.internal("dieThrow2.wav")));
		dieThrowSounds.add(Gdx.audio.newSound(Gdx.files.internal("dieThrow3.wav")));
		dieShuffleSounds = new Array<>();
		dieShuffleSounds.add(Gdx.audio.newSound(Gdx.files.internal("dieShuffle1.wav")));
		dieShuffleSounds.add(Gdx.audio.newSound(Gdx.files.internal("dieShuffle2.wav")));

		// The stage receives all input so the buttons get touches; it draws through the shared
		// spriteBatch.
		controlsStage = new Stage(new ScreenViewport(), spriteBatch);
		Gdx.input.setInputProcessor(controlsStage);

		buttonTexture = new Texture("button.png");
		buttonTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		final Button leftButton = new Button();
		final Button rightButton = new Button();
		// The button fills the stage height and keeps the texture's aspect ratio, e.g. a 100×400
		// texture on an 800 px tall stage gives a 200 px wide button. The left button starts just
		// off-screen to the left, so only the right one is visible at first.
		leftButton.setSize(buttonTexture.getWidth() * controlsStage.getHeight() / buttonTexture.getHeight(), controlsStage.getHeight());
		leftButton.setPosition(-leftButton.getWidth(), 0);
		leftButton.buttonTexture = buttonTexture;
		leftButton.handler = new Button.ButtonListener() {
			@Override
			public void handle() {
				// Presses are ignored while assets load or while more than 420 matrices (140
				// frames) of the current replay remain, so a new throw can start only near the end
				// of the last one's playback.
				if (loading || replayData.size > 420) {
					return;
				}
				replayData = simulate(FROM_LEFT);
				// Both buttons slide left by one width, hiding the left one and bringing the right
				// one back into view, so throws alternate sides.
				leftButton.addAction(Actions.moveBy(-leftButton.getWidth(), 0, 0.3f));
				rightButton.addAction(Actions.moveBy(-rightButton.getWidth(), 0, 0.3f));
			}
		};
		rightButton.setSize(buttonTexture.getWidth() * controlsStage.getHeight() / buttonTexture.getHeight(), controlsStage.getHeight());
		rightButton.setPosition(controlsStage.getWidth() - rightButton.getWidth(), 0);
		rightButton.buttonTexture = buttonTexture;
		rightButton.flip = true;
		rightButton.handler = new Button.ButtonListener() {
			@Override
			public void handle() {
				if (loading || replayData.size > 420) {
					return;
				}
				replayData = simulate(FROM_RIGHT);
				// Both buttons slide right by one width: the right button leaves the screen and
				// the left one moves onto it from its off-screen start.
				leftButton.addAction(Actions.moveBy(leftButton.getWidth(), 0, 0.3f));
				rightButton.addAction(Actions.moveBy(rightButton.getWidth(), 0, 0.3f));
			}
		};
		controlsStage.addActor(leftButton);
		controlsStage.addActor(rightButton);

		windowRatio = (float) Gdx.graphics.getWidth() / Gdx.graphics.getHeight();
		// The camera sits 14.5 units above the origin, looking down at it with a 20° field of
		// view.
		cam = new PerspectiveCamera(20f, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		cam.position.set(0f, 14.5f, 0f);
		cam.lookAt(0, 0, 0);
		cam.near = 1f;
		cam.far = 300f;
		cam.rotate(45, 0, 0, 0);
		cam.update();

		constructors = new ArrayMap<String, GameObject.Constructor>(String.class, GameObject.Constructor.class);

		instances = new Array<GameObject>();
		dices = new Array<GameObject>();
		simulationDices = new Array<GameObject>();

		assets = new AssetManager();
		assets.load("dice.g3dj", Model.class);
		assets.load("ground.g3dj", Model.class);
		assets.load("wall.g3dj", Model.class);

		loading = true;

		replayData = new Array<>();

		xRotations = new Array<>();
		xRotations.addAll(-90, 90, 180);
		yzRotations = new Array<>();
		yzRotations.addAll(-90, 90);
	}

	/**
	 * Runs once, from render, when loading finishes. Each static plane has normal +y; the walls
	 * turn that normal by ±90° about x or z and sit at z = ±2 and x = ±2·windowRatio, so the pen's
	 * width follows the window, e.g. a 16:9 window puts the side walls at x = ±3.56.
	 */
	private void doneLoading() {

		Model diceModel = assets.get("dice.g3dj", Model.class);
		Model groundModel = assets.get("ground.g3dj", Model.class);
		Model wallModel = assets.get("wall.g3dj", Model.class);

		// Dice use a convex hull built from their mesh; ground and walls use an infinite plane
		// that each object turns into place below.
		constructors.put("dice", new GameObject.Constructor(diceModel, createConvexHullShape(diceModel), 0.0012f));
		constructors.put("ground", new GameObject.Constructor(groundModel, new btStaticPlaneShape(new Vector3(0f, 1f, 0f), 0f), 0f));
		constructors.put("wall", new GameObject.Constructor(wallModel, new btStaticPlaneShape(new Vector3(0f, 1f, 0f), 0f), 0f));

		GameObject ground = constructors.get("ground").construct();
		instances.add(ground);
		ground.body.setRestitution(0.5f);
		ground.body.setFriction(0.95f);
		dynamicsWorld.addRigidBody(ground.body, STATIC_FLAG, ALL_FLAG);

		GameObject wall1 = constructors.get("wall").construct();
		instances.add(wall1);
		wall1.body.setRestitution(0.5f);
		wall1.body.setFriction(0f);
		wall1.transform.setFromEulerAngles(0, -90, 0);
		wall1.transform.trn(0, 0, 2.0f);
		// Copies the wall's new pose to its body so that collisions happen where the wall is
		// drawn.
		wall1.body.proceedToTransform(wall1.transform);
		dynamicsWorld.addRigidBody(wall1.body, STATIC_FLAG, ALL_FLAG);

		GameObject wall2 = constructors.get("wall").construct();
		instances.add(wall2);
		wall2.body.setRestitution(0.5f);
		wall2.body.setFriction(0f);
		wall2.transform.setFromEulerAngles(0, 90, 0);
		wall2.transform.trn(0, 0, -2.0f);
		wall2.body.proceedToTransform(wall2.transform);
		dynamicsWorld.addRigidBody(wall2.body, STATIC_FLAG, ALL_FLAG);

		GameObject wall3 = constructors.get("wall").construct();
		instances.add(wall3);
		wall3.body.setRestitution(0.5f);
		wall3.body.setFriction(0f);
		wall3.transform.setFromEulerAngles(0, 0, 90);
		wall3.transform.trn(2.0f * windowRatio, 0, 0);
		wall3.body.proceedToTransform(wall3.transform);
		dynamicsWorld.addRigidBody(wall3.body, STATIC_FLAG, ALL_FLAG);

		GameObject wall4 = constructors.get("wall").construct();
		instances.add(wall4);
		wall4.body.setRestitution(0.5f);
		wall4.body.setFriction(0f);
		wall4.transform.setFromEulerAngles(0, 0, -90);
		wall4.transform.trn(-2.0f * windowRatio, 0, 0);
		wall4.body.proceedToTransform(wall4.transform);
		dynamicsWorld.addRigidBody(wall4.body, STATIC_FLAG, ALL_FLAG);

		// Each pass makes one physics die, added to the world at its constructed pose, and one
		// display die that is only drawn, parked at (-100, -100, 0) out of view until the first
		// replay replaces its transform.
		for (int i = 0; i < 3; i++) {
			GameObject dice = constructors.get("dice").construct();
			dice.body.setRestitution(0.6f);
			dice.body.setFriction(0.5f);
			dice.body.proceedToTransform(dice.transform);
			simulationDices.add(dice);
			dynamicsWorld.addRigidBody(dice.body, OBJECT_FLAG, ALL_FLAG);

			dice = constructors.get("dice").construct();
			dice.transform.trn(-100f, -100f, 0f);
			instances.add(dice);
			dices.add(dice);
		}

		loading = false;
	}

	@Override
	public void render() {
		// assets.update() loads a bit more on each call and returns true once everything is in;
		// doneLoading then clears loading, so it runs only once.
		if (loading && assets.update()) {
			doneLoading();
		}
		// The stage's frame time is capped at 1/60 s so the button slide actions don't jump after
		// a long frame.
		final float dt = Math.min(1f / 60f, Gdx.graphics.getDeltaTime());

		// Advances the replay by one recorded frame per rendered frame, however much time has
		// passed; once the list empties, the dice keep the last matrices they were given, which is
		// their resting pose.
		if (!loading && replayData.size > 0) {
			// The replay's matrix objects themselves become the dice transforms; the order dice 0,
			// 1, 2 has to match the order in which simulate stored them.
			dices.get(0).transform = replayData.removeIndex(0);
			dices.get(1).transform = replayData.removeIndex(0);
			dices.get(2).transform = replayData.removeIndex(0);
		}

		Gdx.gl.glViewport(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
		modelBatch.begin(cam);
		modelBatch.render(instances, environment);
		modelBatch.end();

		controlsStage.act(dt);
		controlsStage.draw();
	}

	/**
	 * Runs a full throw synchronously: it places the physics dice, then loops through record,
	 * check and step until every die sleeps flat on the table, and returns the frames. Dice left
	 * on an edge or stacked are pushed and recording continues, so the push becomes part of the
	 * replay.
	 */
	public Array<Matrix4> simulate(short from) {
		// The last throw's shuffle plays out until the next one starts.
		if (dieShuffleSound != null) {
			dieShuffleSound.stop();
		}
		dieShuffleSound = dieShuffleSounds.random();
		dieShuffleSound.play();
		final Array<Matrix4> data = new Array<>();
		final Vector3 trans = new Vector3();
		throwDice(from);
		while (true) {
			final float dt = 1f / 60f;
			// Recording before stepping makes the first frame the thrown pose and the last frame
			// the pose the values are read from; cpy keeps each frame from following the body's
			// later moves.
			data.addAll(simulationDices.get(0).body.getWorldTransform().cpy(),
					simulationDices.get(1).body.getWorldTransform().cpy(),
					simulationDices.get(2).body.getWorldTransform().cpy());
			boolean stopped = true;
			for (int i = 0; i < 3; i++) {
				GameObject obj = simulationDices.get(i);
				// Bullet clears isActive on bodies it has put to sleep after they stay still, so
				// the throw ends only when all three sleep.
				if (obj.body.isActive()) {
					stopped = false;
					break;
				}
			}
			if (stopped) {
				int value1 = getDiceValue(simulationDices.get(0).body.getWorldTransform());
				int value2 = getDiceValue(simulationDices.get(1).body.getWorldTransform());
				int value3 = getDiceValue(simulationDices.get(2).body.getWorldTransform());
				// Dice resting on an edge or on top of another die get pushed and the simulation goes on
				simulationDices.get(0).body.getWorldTransform().getTranslation(trans);
				// A negative value is getDiceValue's tilt signal, and a centre above y = 1 marks a
				// die lying on another. Either one clears stopped, so the loop keeps stepping and
				// checks all three again later.
				if (value1 < 0 || trans.y > 1f) {
					push(0);
					stopped = false;
				}
				simulationDices.get(1).body.getWorldTransform().getTranslation(trans);
				if (value2 < 0 || trans.y > 1f) {
					push(1);
					stopped = false;
				}
				simulationDices.get(2).body.getWorldTransform().getTranslation(trans);
				if (value3 < 0 || trans.y > 1f) {
					push(2);
					stopped = false;
				}
				// All three dice lie flat. The branches below only turn recorded dice about their
				// own axes; the physics bodies keep their poses. Each turned die's value is read
				// again from its last recorded matrix, at data.size - 3 plus the die index.
				if (stopped) {
					// Re-orient dice in the recorded replay depending on the previous sum
					if (sum == 3 || sum == 4 || sum == 17 || sum == 18) {
						if (value1 == value2 && value2 == value3) {
							Quaternion q1 = generateRotation();
							Quaternion q2 = generateRotation(q1);
							rotateReplay(data, 0, q1);
							rotateReplay(data, 1, q2);
							value1 = getDiceValue(data.get(data.size - simulationDices.size));
							value2 = getDiceValue(data.get(data.size - simulationDices.size + 1));
						} else if (value1 == value2) {
							rotateReplay(data, 0, generateRotation(simulationDices.get(0).body.getWorldTransform(), value3));
							value1 = getDiceValue(data.get(data.size - simulationDices.size));
						} else if (value2 == value3) {
							rotateReplay(data, 1, generateRotation(simulationDices.get(1).body.getWorldTransform(), value1));
							value2 = getDiceValue(data.get(data.size - simulationDices.size + 1));
						} else if (value1 == value3) {
							rotateReplay(data, 0, generateRotation(simulationDices.get(0).body.getWorldTransform(), value2));
							value1 = getDiceValue(data.get(data.size - simulationDices.size));
						}
					} else if (sum == 5 || sum == 11) {
						if (value1 == 2) {
							rotateReplay(data, 0, generateRotation());
							value1 = getDiceValue(data.get(data.size - simulationDices.size));
						}
						if (value2 == 2) {
							rotateReplay(data, 1, generateRotation());
							value2 = getDiceValue(data.get(data.size - simulationDices.size + 1));
						}
						if (value3 == 2) {
							rotateReplay(data, 2, generateRotation());
							value3 = getDiceValue(data.get(data.size - simulationDices.size + 2));
						}
					} else if (sum == 6 || sum == 12) {
						if (value1 == 1) {
							rotateReplay(data, 0, generateRotation());
							value1 = getDiceValue(data.get(data.size - simulationDices.size));
						}
						if (value2 == 1) {
							rotateReplay(data, 1, generateRotation());
							value2 = getDiceValue(data.get(data.size - simulationDices.size + 1));
						}
						if (value3 == 1) {
							rotateReplay(data, 2, generateRotation());
							value3 = getDiceValue(data.get(data.size - simulationDices.size + 2));
						}
					} else if (sum == 7 || sum == 13) {
						if (value1 == 4) {
							rotateReplay(data, 0, generateRotation());
							value1 = getDiceValue(data.get(data.size - simulationDices.size));
						}
						if (value2 == 4) {
							rotateReplay(data, 1, generateRotation());
							value2 = getDiceValue(data.get(data.size - simulationDices.size + 1));
						}
						if (value3 == 4) {
							rotateReplay(data, 2, generateRotation());
							value3 = getDiceValue(data.get(data.size - simulationDices.size + 2));
						}
					} else if (sum == 8 || sum == 14) {
						if (value1 == 3) {
							rotateReplay(data, 0, generateRotation());
							value1 = getDiceValue(data.get(data.size - simulationDices.size));
						}
						if (value2 == 3) {
							rotateReplay(data, 1, generateRotation());
							value2 = getDiceValue(data.get(data.size - simulationDices.size + 1));
						}
						if (value3 == 3) {
							rotateReplay(data, 2, generateRotation());
							value3 = getDiceValue(data.get(data.size - simulationDices.size + 2));
						}
					} else if (sum == 9 || sum == 15) {
						if (value1 == 6) {
							rotateReplay(data, 0, generateRotation());
							value1 = getDiceValue(data.get(data.size - simulationDices.size));
						}
						if (value2 == 6) {
							rotateReplay(data, 1, generateRotation());
							value2 = getDiceValue(data.get(data.size - simulationDices.size + 1));
						}
						if (value3 == 6) {
							rotateReplay(data, 2, generateRotation());
							value3 = getDiceValue(data.get(data.size - simulationDices.size + 2));
						}
					} else if (sum == 10 || sum == 16) {
						if (value1 == 5) {
							rotateReplay(data, 0, generateRotation());
							value1 = getDiceValue(data.get(data.size - simulationDices.size));
						}
						if (value2 == 5) {
							rotateReplay(data, 1, generateRotation());
							value2 = getDiceValue(data.get(data.size - simulationDices.size + 1));
						}
						if (value3 == 5) {
							rotateReplay(data, 2, generateRotation());
							value3 = getDiceValue(data.get(data.size - simulationDices.size + 2));
						}
					}
					// The sum uses the values after any turn, so it matches the faces the replay
					// ends on and is what the next throw's branch reads.
					sum = value1 + value2 + value3;

					dieThrowSound = dieThrowSounds.random();
					dieThrowSound.play();
					return data;
				}
			}
			// Asks Bullet to advance 1/60 s in fixed 1/300 s substeps, at most five of them,
			// before the next frame is recorded.
			dynamicsWorld.stepSimulation(dt, 5, 1f / 300f);
		}
	}

	/**
	 * Picks one of twelve angle-axis combinations: a turn about x by -90, 90 or 180 degrees, then
	 * a ±90 degree turn about y or z chosen by a coin. Every turn is a multiple of 90° about a
	 * local axis, so a die lying flat stays flat after it.
	 */
	public Quaternion generateRotation() {
		final Quaternion q1 = new Quaternion();
		final Quaternion q2 = new Quaternion();
		final boolean z = MathUtils.randomBoolean();
		q1.setFromAxis(new Vector3(1, 0, 0), xRotations.random());
		q2.setFromAxis(new Vector3(0, z ? 0 : 1, z ? 1 : 0), yzRotations.random());
		q1.mul(q2);
		return q1;
	}

	/**
	 * Applies random turns to a copy of base until the face shown differs from duplicate, and
	 * returns that turn; base itself is left as it is. The loop has no limit and stops only when
	 * such a turn comes up.
	 */
	public Quaternion generateRotation(Matrix4 base, int duplicate) {
		final Matrix4 tmpBase = new Matrix4();
		Quaternion rot;
		do {
			tmpBase.set(base);
			rot = generateRotation();
			tmpBase.rotate(rot);
		}
		while (getDiceValue(tmpBase) == duplicate);
		return rot;
	}

	/**
	 * Draws again until the turn is not equal, component for component, to duplicate.
	 */
	public Quaternion generateRotation(Quaternion duplicate) {
		Quaternion rot;
		do {
			rot = generateRotation();
		}
		while (rot.equals(duplicate));
		return rot;
	}

	/**
	 * Turns one die in every recorded frame, stepping by the die count from index; e.g. index 1
	 * over 300 matrices touches 1, 4, …, 298. Matrix4.rotate post-multiplies, so each matrix turns
	 * about the die's own centre, its path stays the same, and the matrices are changed in place.
	 */
	public void rotateReplay(Array<Matrix4> data, int index, Quaternion rotation) {
		final int inc = simulationDices.size;
		for (int i = index, j = data.size; i < j; i += inc) {
			data.get(i).rotate(rotation);
		}
	}

	/**
	 * Reads only the rotation part of the transform; the translation plays no part in the face.
	 */
	public int getDiceValue(Matrix4 transform) {
		final Quaternion rot = new Quaternion();
		transform.getRotation(rot);
		return getDiceValue(rot);
	}

	/**
	 * Turns each of the six local face axes by the rotation and keeps the one most aligned with
	 * world up, mapping +x to 4, -x to 3, +y to 1, -y to 6, +z to 5 and -z to 2, so opposite faces
	 * add to 7. Ties keep the earlier axis because the test is strict. Example: a 90° turn about z
	 * lifts +x straight up, giving 4.
	 */
	public int getDiceValue(Quaternion rotation) {
		final Vector3 up = new Vector3(0, 1, 0);
		final Vector3 axis = new Vector3(1, 0, 0);
		axis.mul(rotation);
		float dot, highest = axis.dot(up);
		int value = 4;
		axis.set(-1, 0, 0);
		axis.mul(rotation);
		dot = axis.dot(up);
		if (dot > highest) {
			highest = dot;
			value = 3;
		}
		axis.set(0, 1, 0);
		axis.mul(rotation);
		dot = axis.dot(up);
		if (dot > highest) {
			highest = dot;
			value = 1;
		}
		axis.set(0, -1, 0);
		axis.mul(rotation);
		dot = axis.dot(up);
		if (dot > highest) {
			highest = dot;
			value = 6;
		}
		axis.set(0, 0, 1);
		axis.mul(rotation);
		dot = axis.dot(up);
		if (dot > highest) {
			highest = dot;
			value = 5;
		}
		axis.set(0, 0, -1);
		axis.mul(rotation);
		dot = axis.dot(up);
		if (dot > highest) {
			highest = dot;
			value = 2;
		}
		// If even the best axis is more than about 25.8° off vertical (cosine under 0.9), the face
		// comes back negated, which simulate treats as not lying flat.
		if (highest < 0.9f) value = -value;
		return value;
	}

	/**
	 * Resets each physics die to a random orientation at x = 6·from, height 7 and a random z in
	 * [-2, 2]. It then gives the die a random spin and an x impulse of 0.05 to 0.08 pointing away
	 * from its starting side.
	 */
	public void throwDice(short from) {
		for (int i = 0; i < 3; i++) {
			GameObject obj = simulationDices.get(i);
			obj.body.setLinearVelocity(new Vector3(0, 0, 0));
			obj.transform.setFromEulerAngles(MathUtils.random(360f), MathUtils.random(360f), MathUtils.random(360f));
			obj.transform.trn(6f * from, 7f, MathUtils.random(-2f, 2f));
			obj.body.proceedToTransform(obj.transform);
			// activate wakes the body, so simulate's isActive check sees it moving on its first
			// pass.
			obj.body.activate();
			obj.body.setAngularVelocity(new Vector3(MathUtils.random(-5f, 5f), MathUtils.random(-5f, 5f), MathUtils.random(-5f, 5f)));
			obj.body.applyCentralImpulse(new Vector3(MathUtils.random(-0.08f, -0.05f) * from, MathUtils.random(-0.01f, 0.01f), MathUtils.random(-0.01f, 0.01f)));
		}
	}

	/**
	 * Wakes one resting die with a small random spin and an impulse whose vertical part is never
	 * negative, so the die lifts or slides rather than being pressed into the table.
	 */
	public void push(int dice) {
		GameObject obj = simulationDices.get(dice);
		obj.body.setLinearVelocity(new Vector3(0, 0, 0));
		obj.body.activate();
		obj.body.setAngularVelocity(new Vector3(MathUtils.random(-1f, 1f), MathUtils.random(-1f, 1f), MathUtils.random(-1f, 1f)));
		obj.body.applyCentralImpulse(new Vector3(MathUtils.random(-0.05f, 0.05f), MathUtils.random(0.0f, 0.05f), MathUtils.random(-0.05f, 0.05f)));
	}

	/**
	 * Builds the collision hull from every vertex of the model's first mesh, reading three floats
	 * at the start of each vertex-sized stride, so the position attribute has to come first in the
	 * vertex layout.
	 */
	public static btConvexHullShape createConvexHullShape(final Model model) {
		final Mesh mesh = model.meshes.get(0);
		final btConvexHullShape shape = new btConvexHullShape(mesh.getVerticesBuffer(), mesh.getNumVertices(), mesh.getVertexSize());
		// A zero margin keeps the hull on the mesh surface instead of padding it outward.
		shape.setMargin(0f);
		return shape;
	}

	@Override
	public void dispose() {
		// The world is disposed while the bodies it holds still exist, and before the solver,
		// broadphase, dispatcher and configuration it was built from.
		dynamicsWorld.dispose();
		// dices holds the same objects as instances, so it is only cleared, not disposed a second
		// time; the simulation dice are never in instances and are freed separately.
		for (GameObject obj : instances)
			obj.dispose();
		instances.clear();
		dices.clear();
		for (GameObject obj : simulationDices)
			obj.dispose();
		simulationDices.clear();

		for (GameObject.Constructor ctor : constructors.values())
			ctor.dispose();
		constructors.clear();

		// Released after the world that was built from them.
		constraintSolver.dispose();
		broadphase.dispose();
		dispatcher.dispose();
		collisionConfig.dispose();

		modelBatch.dispose();
		controlsStage.dispose();
		spriteBatch.dispose();
		buttonTexture.dispose();
		// dieThrowSound and dieShuffleSound point into these lists, so they are freed here as
		// well.
		for (Sound sound : dieThrowSounds)
			sound.dispose();
		for (Sound sound : dieShuffleSounds)
			sound.dispose();

		// Disposed last; it holds the models loaded in create.
		assets.dispose();
	}

	@Override
	public void resume() {

	}

	/**
	 * Left empty, so windowRatio and the wall positions stay as computed for the window size at
	 * start.
	 */
	@Override
	public void resize(int width, int height) {

	}

	@Override
	public void pause() {

	}
}
