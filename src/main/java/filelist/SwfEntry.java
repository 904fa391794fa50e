/*
 * Holds one row's title, description, selection flag, id and type, assigned through the setters
 * and read back through getters, with the same fields as ListItem.
 */
package filelist;

public class SwfEntry {
	
	private String title;
    private String description;
    private Boolean selected;
    private int id;
    private int type;

    /**
     * Construction goes through the setters, so setter logic also applies to new instances.
     */
    public SwfEntry(String title, String descr, Boolean select, int id, int type){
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
	  // Prints the "ListItem" prefix, so this output reads the same as a ListItem's.
	  return "ListItem title=" + title + " description=" + description
	      + " type=" + type + " id=" + id;
	}

}
