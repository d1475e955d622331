package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;

/** Runs the real GameMidlet on a Phone; the game's state is read through Phone.field. */
public abstract class PhoneTest {
    protected final Phone phone;

    protected PhoneTest() {
        try {
            // JUnit makes a new instance for each test, so each test runs on its own Phone.
            phone = new Phone("unnamed.GameMidlet");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @After
    public void stopPhone() throws Exception {
        // Ends the MIDlet so that it does not outlive the test.
        phone.stop();
    }

    /** The GameManager's current screen number. */
    protected int screen() throws Exception {
        return ((Byte) Phone.field(phone.current(), "sceneIndex")).intValue();
    }

    /** The scene that the GameManager shows now. */
    protected Object scene() throws Exception {
        return ((Object[]) Phone.field(phone.current(), "scenes"))[screen()];
    }

    protected Object get(Object o, String name) throws Exception {
        return Phone.field(o, name);
    }

    protected void set(Object o, String name, Object value) throws Exception {
        // Only the fields declared by the object's own class, unlike Phone.field, which also looks
        // in superclasses.
        java.lang.reflect.Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        synchronized (phone.current()) { // between two frames of the game loop
            f.set(o, value);
        }
    }

    /** Calls a method of the game's object by name (the first one of that name with that many arguments). */
    protected Object call(Object o, String name, Object... args) throws Exception {
        for (java.lang.reflect.Method m : o.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    synchronized (phone.current()) { // between two frames of the game loop
                        return m.invoke(o, args);
                    }
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // The game's own exception, unwrapped, so the test fails with it.
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Starts the MIDlet, answers the sound prompt, waits through the splash and presses a key. */
    protected void toTitle(boolean sound) throws Exception {
        phone.start();
        // The right soft key answers the sound prompt with no sound, the left one with sound.
        phone.key(sound ? -6 : -7);
        assertTrue(Phone.until(5000, () -> screen() == GameManager.SCREEN_PRESS_KEY));
        phone.key(-5);
        assertEquals(GameManager.SCREEN_SELECT, screen());
    }

    /** The battle screen's state (phase 0: the battle; phase 2: the screens between battles). */
    protected int state() throws Exception {
        return ((Byte) get(scene(), "state")).intValue();
    }

    /** Presses and releases the key on the battle screen, then waits for the frame that handles it. */
    protected void press(int key) throws Exception {
        phone.key(key);
        assertTrue(Phone.until(2000, () -> !(Boolean) get(scene(), "keyReleased")));
    }

    /** Presses the key, then waits until the battle screen's state is the one given. */
    protected void keyTo(int key, int state) throws Exception {
        int before = state();
        press(key);
        // a key pressed while the map scrolls is dropped: press it again if nothing happened
        for (int i = 0; i < 3 && !Phone.until(1500, () -> state() == state) && state() == before; i++) {
            press(key);
        }
        assertTrue("state " + state() + ", not " + state, Phone.until(5000, () -> state() == state));
    }

    /** NEW GAME: skips the story and enters the name "a". */
    protected void toWorldMap() throws Exception {
        toTitle(false);
        choose("NEW GAME");
        assertTrue(Phone.until(5000, () -> state() == 11));
        keyTo(-7, 12); // skip the story
        press(-2); // letter ' ' -> 'a'
        press(-5);
        keyTo(-5, 4); // Start Game: the world map
    }

    /** From a new game's world map: picks the stage and launches the squad. */
    protected void toBattle(int stage) throws Exception {
        toWorldMap();
        // Later stages are not on the cursor's path from a new game; every mech is made active so
        // that all of them can deploy.
        if (stage > 3) { // the later stages open one by one
            java.util.Arrays.fill((boolean[]) get(scene(), "mechActive"), true);
            openStage(stage);
        }
        // The cursor moves right once per stage, only for the four first stages.
        for (int i = 0; i < stage && stage <= 3; i++) {
            press(-4);
        }
        launch();
    }

    /** Back on the world map as after a won stage, with the stages before this one won and this one selected. */
    protected void openStage(int stage) throws Exception {
        java.util.Arrays.fill((boolean[]) get(scene(), "cleared"), 0, stage, true);
        set(scene(), "clearedStages", stage);
        call(scene(), "enterPhase", (byte) 2);
    }

    /** From the world map: opens the stage under the cursor and launches the squad into its battle. */
    protected void launch() throws Exception {
        keyTo(-5, 0); // the squad's status screen
        // Three presses right lead from the status screen to the ready screen.
        for (int i = 0; i < 3; i++) {
            press(-4);
        }
        assertEquals(3, state()); // the ready screen: stages 1-4, 7 and 8 deploy the whole squad
        press(-5);
        keyTo(-5, 5);
        keyTo(-5, 9); // launch: the objectives
        keyTo(-5, 0); // the map
    }

    /** Takes the unit off the map, as the end of its destruction does (BattleScreen state 25). */
    protected void destroy(Object unit) throws Exception {
        Object battle = scene();
        set(unit, "outOfPlay", true);
        // The cell is freed as well; a unit out of play alone would still block it.
        int cell = (Integer) call(battle, "cellIndex", get(unit, "cellX"), get(unit, "cellY"));
        ((short[]) get(battle, "cellOccupants"))[cell] = -1;
    }

    /** Selects the unit under the cursor, moves it one cell right and ends its action with WAIT. */
    protected void stepAndWait() throws Exception {
        keyTo(-5, 3);
        press(-4);
        keyTo(-5, 6);
        waitHere();
    }

    /** In a battle of stage 1: every enemy is destroyed, then one move ends the stage. */
    protected void winStage() throws Exception {
        for (Object enemy : (Object[]) get(scene(), "enemyUnits")) {
            if (enemy != null) {
                destroy(enemy);
            }
        }
        Object[] squad = (Object[]) get(scene(), "playerUnits");
        for (int i = 1; i < squad.length; i++) {
            set(squad[i], "actions", (byte) 2); // the others have acted: the turn ends with this move
        }
        stepAndWait();
        // Every enemy is gone, so the move of the last unit to act ends the stage.
        assertTrue(Phone.until(5000, () -> state() == 23)); // MISSION COMPLETED
    }

    /** The first enemy of that kind in the battle, or null. */
    protected Object enemyOfKind(int kind) throws Exception {
        for (Object e : (Object[]) get(scene(), "enemyUnits")) {
            if (e != null && (Byte) get(e, "kind") == kind) {
                return e;
            }
        }
        return null;
    }

    /** Moves the map cursor to the cell. */
    protected void cursorTo(int x, int y) throws Exception {
        // The limits of 60 and 20 presses keep a cursor that never reaches the cell from looping
        // forever.
        for (int i = 0; i < 60 && (Integer) get(scene(), "cursorX") != x; i++) {
            press((Integer) get(scene(), "cursorX") < x ? -4 : -3);
        }
        for (int i = 0; i < 20 && (Integer) get(scene(), "cursorY") != y; i++) {
            press((Integer) get(scene(), "cursorY") < y ? -2 : -1);
        }
        assertEquals(x + "," + y, get(scene(), "cursorX") + "," + get(scene(), "cursorY"));
    }

    /** In the command menu after a move: WAIT, YES. */
    protected void waitHere() throws Exception {
        assertTrue(Phone.until(5000, () -> state() == 1 && (Integer) get(scene(), "animFrame") >= 3));
        // Item 2 of the command menu is WAIT.
        for (int i = 0; i < 3 && (Integer) get(scene(), "cursorX") != 2; i++) {
            press(-4);
        }
        press(-5);
    }

    /** Moves the title menu to the item and selects it. */
    protected void choose(String item) throws Exception {
        int index = java.util.Arrays.asList((String[]) get(scene(), "items")).indexOf(item);
        assertTrue(item, index >= 0);
        // Right and left move the title menu's selection.
        while ((Integer) get(scene(), "selected") != index) {
            phone.key((Integer) get(scene(), "selected") < index ? -4 : -3);
        }
        phone.key(-5);
    }
}
