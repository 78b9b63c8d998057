/*
 * A scene2d actor that draws one texture across its bounds and, when clicked, runs an optional
 * callback before the default click handling.
 */
package com.evratix.dice;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

public class Button extends Actor {
    public Texture buttonTexture;
    public ButtonListener handler;
    /**
     * Passed as both flip flags, so true turns the texture upside down by mirroring it on both
     * axes.
     */
    public boolean flip = false;

    public Button() {
        addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // With no handler set, a click only reaches the default listener logic.
                if (handler != null) {
                    handler.handle();
                }
                super.clicked(event, x, y);
            }

        });
    }

    @Override
    public void draw(final Batch batch, final float parentAlpha) {

        super.draw(batch, parentAlpha);

        batch.draw(buttonTexture, getX(), getY(),
                getWidth(), getHeight(),
                0, 0, buttonTexture.getWidth(), buttonTexture.getHeight(),
                flip, flip);

    }

    public interface ButtonListener {
        void handle();
    }
}
