package com.valtevex.appcore;

import java.io.Serializable;

/**
 * Shapes of the app's configuration; StaticConfig holds the values.
 */
public class ConfigInfo {

	public static class Tab {
		private final String _name;
		private final String _title;
		private final int _iconResourceID;
		private final Class<?> _baseFragmentClass;

		/**
		 * The fragment class must be a MyFragment and a SherlockFragment with a no-arg constructor.
		 */
		public Tab(String name, String title, int iconResourceID, Class<?> baseFragmentClass) {
			_name = name;
			_title = title;
			_iconResourceID = iconResourceID;
			_baseFragmentClass = baseFragmentClass;
		}

		public String getName() {
			return _name;
		}

		public String getTitle() {
			return _title;
		}

		public int getDrawableIconResourceID() {
			return _iconResourceID;
		}

		public Class<?> getBaseFragmentClass() {
			return _baseFragmentClass;
		}
	}

	public static class Hotline {
		/**
		 * One number that can be called, with its name. Serializable, so a list travels in a Bundle.
		 */
		public static class GroupEntity implements Serializable {
			private static final long serialVersionUID = 1L;

			private final String _name;
			private final String _number;

			public GroupEntity(String name, String number) {
				_name = name;
				_number = number;
			}

			public String getName() {
				return _name;
			}

			public String getNumber() {
				return _number;
			}
		}
	}
}
