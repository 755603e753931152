package com.zalnetra.networking.game.server;

import com.zalnetra.networking.game.Entity;
import com.zalnetra.networking.game.client.InputGameMessage;

import java.awt.event.KeyEvent;
import java.util.ArrayList;

/**
 * The game side representation of a player - basically deals with receiving their inputgames
 * and calling the appropiate methods on their linked entity
 *
 */
public class Player {

    private String name;
    private int id;

    private InputGameMessage pendingInputData;
    private Entity linkedEntity;

    public Player(final int idNumber, final String key, final Entity link) {
        this.id = idNumber;
        this.name = key;
        this.linkedEntity = link;
    }

    /**
     * Processes the most recently received InputGameMessage
     */
    public void update() {
        if (pendingInputData != null) {

            ArrayList<Integer> keys = pendingInputData.getKeysPressed();

            for (int j = 0; j < keys.size(); j++) {
                if (keys.get(j) == null) continue;
                factorKeyPress(keys.get(j));
            }
        }
        pendingInputData = null;
    }

    /**
     * Queues new InputGameMessage
     * @param data Sent by client
     */
    public void addInputData(InputGameMessage data) {
        pendingInputData = data;
    }

    /**
     * Calls a method on the entity based on the keyCode
     * @param keyCode Integer representation of keyPress
     */
    public void factorKeyPress(int keyCode) {
        if (keyCode == KeyEvent.VK_UP) {
            linkedEntity.applyBoost(0, 0, -20);
        } else if (keyCode == KeyEvent.VK_DOWN) {
            linkedEntity.applyBoost(1, 0, 20);
        } else if (keyCode == KeyEvent.VK_LEFT) {
            linkedEntity.applyVelocity(-0.5f, 0);
        } else if (keyCode == KeyEvent.VK_RIGHT) {
            linkedEntity.applyVelocity(0.5f, 0);
        } else if (keyCode == KeyEvent.VK_SPACE) {
            linkedEntity.applyBoost(2, 20, 0);
        }
    }

    public String getName() {
        return name;
    }

    public int getID() {
        return id;
    }

    public Entity getLinkedEntity() {
        return linkedEntity;
    }

}
