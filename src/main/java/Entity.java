/**
 * Shared combat stats, visibility, state byte and position for game objects.
 */
public class Entity {

    int attack;
    int health;
    boolean collidable;
    boolean visible;
    byte state;
    int posX;
    int posY;
}
