/*
 * Holds a guid with an optional name, path, assigned-to id, description and error text. Three
 * constructors fill more or fewer of these, and fields not given stay null. No setters are shown,
 * so the values do not change after construction.
 */
package de.obvitix.cubeware.api.model;

public class KRNLObject {
	
	private KRNLGuid krnlGuid;
	private String name;
	private String path;
	/**
	 * Kept as a plain string, unlike krnlGuid.
	 */
	private String assignedToGuid;
	private String description;
	private String error;

	public KRNLObject(KRNLGuid krnlGuid) {
        this.krnlGuid = krnlGuid;
	}	
	
	public KRNLObject(KRNLGuid krnlGuid, String name) {
        this.krnlGuid = krnlGuid;
        this.name = name;
	}	
	
	public KRNLObject(KRNLGuid krnlGuid, String name, String path, String assignedToGuid, String description, String error) {
        this.krnlGuid = krnlGuid;
        this.name = name;
        this.path = path;
        this.assignedToGuid = assignedToGuid;
        this.description = description;
        this.error = error;
	}
	
	public KRNLGuid getKRNLGuid() {
		return krnlGuid;
	}
	
	public String getName() {
		return name;
	}
	
	public String getPath() {
		return path;
	}
	
	public String getAssignedToGuid() {
		return assignedToGuid;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getError() {
		return error;
	}
	
}
