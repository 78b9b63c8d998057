/*
 * Pairs a drawable model instance with a Bullet rigid body, and lets a Constructor build many such
 * objects from one model, collision shape and mass. Each GameObject frees only its own body, while
 * the Constructor frees the shape and construction info that all its bodies were made from.
 */
package com.evratix.dice;

import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.bullet.collision.btCollisionShape;
import com.badlogic.gdx.physics.bullet.dynamics.btRigidBody;
import com.badlogic.gdx.utils.Disposable;

public class GameObject extends ModelInstance implements Disposable {
	public btRigidBody body;

	public GameObject(Model model, btRigidBody.btRigidBodyConstructionInfo constructionInfo) {
		super(model);
		// The construction info is only read here, so one info can serve every body a Constructor
		// makes.
		body = new btRigidBody(constructionInfo);
	}

	@Override
	public void dispose() {
		// Frees only the body: the model, shape and info belong to the Constructor.
		body.dispose();
	}

	/**
	 * Builds every object of one kind from a shared model, shape and mass. It owns the shape and
	 * the construction info, and keeps the info so that Bullet does not free it while bodies are
	 * still being made from it.
	 */
	public static class Constructor implements Disposable {
		private final Model model;
		private final btCollisionShape shape;
		private final btRigidBody.btRigidBodyConstructionInfo constructionInfo;

		public Constructor(Model model, btCollisionShape shape, float mass) {
			this.model = model;
			this.shape = shape;
			final Vector3 localInertia = new Vector3();
			// A mass of 0 makes a static body, which has no inertia.
			if (mass > 0f) {
				// Fills localInertia from the shape's geometry for this mass; for a static body it
				// stays at zero.
				shape.calculateLocalInertia(mass, localInertia);
			}
			// No motion state is passed, so each body keeps its own world transform.
			constructionInfo = new btRigidBody.btRigidBodyConstructionInfo(mass, null, shape, localInertia);
		}

		public GameObject construct() {
			return new GameObject(model, constructionInfo);
		}

		@Override
		public void dispose() {
			shape.dispose();
			constructionInfo.dispose();
		}
	}
}
