/*
 * Holds one list row: a title, a description, a selection flag, an id and a type, all assigned
 * through the setters and read back through getters.
 */
package filelist;

public class ListItem {

	private String title;
    private String description;
    private Boolean selected;
    private int id;
    private int type;

    /**
     * The constructor assigns through the setters, so any logic added to a setter also runs at
     * construction.
     */
    public ListItem(String title, String descr, Boolean select, int id, int type){
        setTitle(title);
        setDescription(descr);
        setSelected(select);
        setId(id);
        setType(type);
    }

    public String getDescription() {
        return description;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(int type) {
        this.type = type;
    }
	
	@Override
	public String toString() {
	  // The text leaves out the selection flag.
	  return "ListItem title=" + title + " description=" + description
	      + " type=" + type + " id=" + id;
	}
}
