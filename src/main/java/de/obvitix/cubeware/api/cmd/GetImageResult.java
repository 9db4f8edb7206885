package de.obvitix.cubeware.api.cmd;

import de.obvitix.cubeware.api.model.Component;
import de.obvitix.cubeware.api.model.ReportImage;

import java.util.ArrayList;
import java.util.List;

public class GetImageResult extends ApiResult {
	private final ReportImage mImage;
	/**
	 * Own list: the constructor copies the components, so later changes to the caller's list do not
	 * show here.
	 */
	private final List<Component> mComponents = new ArrayList<Component>();

	/**
	 * A null components list throws NullPointerException from addAll.
	 */
	public GetImageResult(ReportImage image, List<Component> components) {
		super();
		mImage = image;
		mComponents.addAll(components);
	}

	public ReportImage getImage() {
		return mImage;
	}

	public List<Component> getComponents() {
		return mComponents;
	}
}
