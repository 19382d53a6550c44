/*
 * Widget whose only code passes the fixed values 10, 10, 100 and 80 to the Widget constructor.
 */
package app;

public final class InfoPanel extends Widget {

    // Constructor
    public InfoPanel() {
        super(10, 10, 100, 80);
    }
}
