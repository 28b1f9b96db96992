public final class Player extends Creature {

    protected final void onMoved() {
        CityScene.followCamera(x);
    }
    protected final boolean handleInput(int dt) {
        // newly pressed keys start a one-shot action
        boolean gated;
        // New presses are considered only outside a running action. Starting an action stops
        // movement and sets busy, which blocks both branches until the animation ends.
        if (KeyInput.isDoubleTapped(-1) && (!busy)) {
            velocityY = velocityX = 0;
            busy = true;
            if (KeyInput.isDoubleTapped(4224)) {
                // The charge is spent only when the previous action state was not already 2, and
                // never while in state 1.
                if (action != 2) {
                    setAnimation(3, 2);
                    if (state != 1) consumeCharge();
                }
                // Setting gated prevents the held-key branch below from overriding the action
                // started in this frame.
                gated = true;
            } else if (KeyInput.isDoubleTapped(10252)) {
                setAnimation(3, 5);
                // The facing follows whether the 8200 bits are among the newly pressed keys, so
                // the other keys in 10252 turn the player left.
                facingRight = KeyInput.isDoubleTapped(8200);
                if (state != 1) consumeCharge();
                gated = true;
            } else if (KeyInput.isDoubleTapped(513)) {
                setAnimation(3, 4);
                gated = true;
            } else if (KeyInput.isDoubleTapped(32770)) {
                setAnimation(3, 3);
                gated = true;
            } else {
                gated = false;
            }
        } else {
            gated = false;
        }
        // held keys: attack, movement, or weapon switching
        if ((!gated) && (!busy)) {
            boolean moved;

            if (KeyInput.isPressed(4224)) {
                velocityY = velocityX = 0;
                busy      = true;
                setAnimation(3, 2);
                if (state != 1) consumeCharge();
            } else {
                moved = false;
                // Horizontal movement
                if (KeyInput.isPressed(10252)) {
                    moved       = true;
                    facingRight = KeyInput.isPressed(8200);
                    // The vertical speed is half of speed: for example, speed 8 gives a vertical
                    // speed of 4.
                    velocityX   = facingRight ?  speed : -speed;
                } else {
                    velocityX = 0;
                }
                // Vertical movement
                if (KeyInput.isPressed(33283)) {
                    moved     = true;
                    velocityY = KeyInput.isPressed(32770) ? verticalSpeed : -verticalSpeed;
                } else {
                    velocityY = 0;
                }
                if (moved) {
                    busy = false;
                    setAnimation(2, 1);
                } else {
                    velocityY = velocityX = 0;
                    busy      = false;
                    if (KeyInput.isHeld(524288)) {
                        int i;
                        // This cycles to the next state that is 0 or has charges left. For
                        // example, with 5 states and state 2, it checks 3 and then 4. From the
                        // last state, (state + 1) % length is 0, so state 0 is picked at once.
                        for (i = (state + 1) % ItemTable.animations[type].length; i < ItemTable.animations[type].length; i++) {
                            if ((i == 0) || (CityScene.ammo[i] > 0)) {
                                setFrame(action, sequence, i, true);
                                // It returns right after switching, so only one state change
                                // happens per press.
                                return move(dt);
                            }
                        }
                        // When no later state qualifies, it falls back to state 0.
                        if (state != 0) setFrame(action, sequence, 0, true);
                    } else {
                        setAnimation(1, 0);
                    }
                }
            }
        }
        return move(dt);
    }

    public final void collect(int item) {
        switch (item) {
            case 0:
                armour = 20;
                break;
            case 1:
                health = ItemTable.maxHealth[type];
                break;
            case 2:
                setWeapon(1, true);
                break;
            case 3:
                setWeapon(2, true);
                break;
            case 4:
                setWeapon(3, true);
                break;
            case 5:
                setWeapon(4, true);
                break;
        }
    }

    public final void setWeapon(int weapon, boolean fromBox) {
        // qty starts from the stored count. From a box it adds boxAmmo, capped at boxAmmo[1]
        // for the knife and at 99 otherwise.
        int qty = CityScene.ammo[weapon];

        if (fromBox) {
            qty += CityScene.boxAmmo[weapon];
            if ((weapon == 1) && (qty > CityScene.boxAmmo[1])) {
                qty = CityScene.boxAmmo[1];
            } else if (qty > 99) qty = 99;
        }

        // A box switches the weapon only when upgrading into a slot that was empty, or when
        // re-selecting the current weapon. A call without a box always switches.
        if ((!fromBox) || (state < weapon && CityScene.ammo[weapon] == 0) || (state == weapon)) {
            state = weapon;
            if (state == 0)
                CityScene.popup = null;
            else
                CityScene.popup = new TextRenderer(qty + "", 5, 128, (byte) 2);
        }
        if (state == 0) CityScene.popup = null;

        // The count is stored even when the state did not switch.
        CityScene.ammo[weapon] = qty;
    }

    public final void selectLoadedWeapon() {
        int weapon = ItemTable.animations[type].length;

        // This scans from the last state down to the first one that is 0 or still has charges.
        while (weapon-- > 0) {
            if ((weapon == 0) || (CityScene.ammo[weapon] > 0)) {
                setFrame(action, sequence, weapon, true);
                return;
            }
        }
        if (state != 0) setFrame(action, sequence, 0, true);
    }

    public final void consumeCharge() {
        if (state == 0) return;
        --CityScene.ammo[state];
        if (state == 1) CityScene.ammo[state] -= 2; // state 1 uses 3 charges in total
        // The popup is shown only while the count is not negative.
        if (CityScene.ammo[state] >= 0)
            CityScene.popup = new TextRenderer(CityScene.ammo[state] + "", 5, 128, (byte) 2);
    }

    public final void resetState() {
        byte i;
        layer = 1;
        armour = 0;
        health = ItemTable.maxHealth[type];

        for (i = 0; i < 5; ++i) {
            CityScene.ammo[i] = 0;
        }
        state = 0;
        setFrame(action, sequence, state, true);
    }
}
