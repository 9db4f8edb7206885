/*
 * Login result holding its own copies of the offered environments and languages; a null list makes
 * the constructor throw from addAll. The getters return these internal copies themselves.
 */
package de.obvitix.cubeware.api.cmd;

import de.obvitix.cubeware.api.model.Environment;
import de.obvitix.cubeware.api.model.Language;

import java.util.ArrayList;
import java.util.List;

public class LoginResponse extends ApiResult {
	private final ArrayList<Environment> mEnvironments;
	private final ArrayList<Language> mLanguages;

	public LoginResponse(List<Language> languages,
			List<Environment> environments) {
		super();
		mEnvironments = new ArrayList<Environment>();
		mLanguages = new ArrayList<Language>();

		mEnvironments.addAll(environments);
		mLanguages.addAll(languages);

	}

	/**
	 * The first language flagged as default wins, otherwise the first in the list; an empty list
	 * throws IndexOutOfBoundsException.
	 */
	public Language getDefaultLanguage() {
		for (final Language l : mLanguages) {
			if (l.isDefault())
				return l;
		}
		return mLanguages.get(0);
	}

	public ArrayList<Environment> getEnvironments() {
		return mEnvironments;
	}

	public ArrayList<Language> getLanguages() {
		return mLanguages;
	}
}
