package sakura.bottommenulibrary.bottompopfragmentmenu;

/** Stands in for the sakura bottom menu library's MenuItem: one row's text. */
public class MenuItem {
    private final String text;

    public MenuItem(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
