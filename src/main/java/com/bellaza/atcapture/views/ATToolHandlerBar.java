package com.bellaza.atcapture.views;

import com.bellaza.atcapture.enums.TLOCATOR;
import com.bellaza.atcapture.main.SignInManager;
import com.bellaza.atcapture.main.capturer.ScreenCapture;
import com.bellaza.atcapture.main.popups.ToolsSettingsPopup;
import com.bellaza.atcapture.utilities.ToolsUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.Arrays;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.border.Border;

import lombok.Getter;
import lombok.Setter;

public class ATToolHandlerBar extends ATTransparentPanel {

	private ATToolbar toolControlBar;
	private ATTransparentPanel settingPanel;

	private ToolsSettingsPopup settingsPopup;

	@Getter
	@Setter
	private TLOCATOR tlocator;

	private boolean shouldAddQuickSettingPane;

	private ScreenCapture screenCaptureObj;

	private Component gapGlue;

	/**
	 * Create bar settings
	 * 
	 * @param title            Title name
	 * @param screenCaptureObj Screen capture the bar belongs to
	 */
	public ATToolHandlerBar(String title, ScreenCapture screenCaptureObj) {
		this(title, screenCaptureObj, false);
	}

	/**
	 * Create bar settings
	 * 
	 * @param title                     Title name
	 * @param screenCaptureObj          Screen capture the bar belongs to
	 * @param shouldAddQuickSettingPane Whether to add the quick setting pane
	 */
	public ATToolHandlerBar(String title, ScreenCapture screenCaptureObj, boolean shouldAddQuickSettingPane) {
		super(new Insets(5, 5, 5, 5));

		this.screenCaptureObj = screenCaptureObj;
		this.shouldAddQuickSettingPane = shouldAddQuickSettingPane;

		toolControlBar = new ATToolbar(ToolsUtil.TOOL_BORDER_RADIUS_SIZE, ToolsUtil.TOOL_BORDER_SIZE);
		toolControlBar.setFloatable(false);
		toolControlBar.setRollover(true);

		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		add(toolControlBar);

		// This runs after the toolbar is added, so any setting pane lands to its right in the
		// X-axis box.
		validateToolSettings();

		if (title != null && !title.isBlank())
			setToolTitleName(title);
	}

	/**
	 * Add tool list to tool handler bar
	 * 
	 * @param component
	 */
	public void addTool(Component component) {
		toolControlBar.add(component);
	}

	/**
	 * Set Tool Bar Name
	 * 
	 * @param name {@link String} to used as tool bar's name
	 */
	public void setToolTitleName(String name) {
		toolControlBar.setName(name);
	}

	/**
	 * Get tool bar name
	 * 
	 * @return {@link String} name of tool bar
	 */
	public String getToolTitleName() {
		return toolControlBar.getName();
	}

	/**
	 * Set Tool Bar Border
	 * 
	 * @param border {@link Border} to apply
	 */
	public void setToolBorder(Border border) {
		toolControlBar.setBorder(border);
	}

	/**
	 * Get Tool Bar border
	 * 
	 * @return {@link Border}
	 */
	public Border getToolBorder() {
		return toolControlBar.getBorder();
	}

	/**
	 * Set Tool handler bar layout
	 * 
	 * @param orientation
	 */
	public void setToolLayout(int orientation) {
		toolControlBar.setLayout(new BoxLayout(toolControlBar, orientation));
	}

	/**
	 * Get Tool bar's Layout
	 * 
	 * @return {@link LayoutManager}
	 */
	public LayoutManager getToolLayout() {
		return toolControlBar.getLayout();
	}

	/**
	 * Rebuilds the quick-setting pane. The previous panel and strut are removed first so repeated
	 * calls do not stack them. The pane is added only when the flag is set and the permission is
	 * granted. Otherwise only the toolbar remains.
	 */
	public void validateToolSettings() {

		if (settingPanel != null) {
			this.remove(settingPanel);
		}

		if (gapGlue != null) {
			this.remove(gapGlue);
		}

		if (shouldAddQuickSettingPane && SignInManager.hasPermission("allowShortcutSettingPanel")) {
			settingPanel = new ATTransparentPanel();
			settingPanel.setLayout(new java.awt.BorderLayout());

			settingsPopup = new ToolsSettingsPopup(screenCaptureObj);

			settingPanel.add(settingsPopup, BorderLayout.SOUTH);

			gapGlue = Box.createHorizontalStrut(2);
			add(gapGlue);
			add(settingPanel);

			if (toolControlBar != null && settingPanel != null) {
				var toolBarDm = toolControlBar.getSize();

				var settingDm = settingPanel.getPreferredSize();

				// Width is toolbar width + 10 + settings width, for example 300 + 10 + 40 = 350.
				// The toolbar's current size is 0 before its first layout.
				setSize(new Dimension(toolBarDm.width + 10 + settingDm.width, getHeight()));
			}

		}

		revalidate();
		repaint();
	}

	/**
	 * Top-side locators put the popup NORTH and all others put it SOUTH. tlocator must be set
	 * first, because a null value throws inside isItTopSide.
	 */
	public void validateToolSettingLocation() {
		if (settingPanel != null) {
			if (settingPanel != null && SignInManager.hasPermission("allowShortcutSettingPanel")) {

				settingPanel.remove(settingPanel);

				settingPanel.add(settingsPopup, isItTopSide(tlocator) ? BorderLayout.NORTH : BorderLayout.SOUTH);
			}
		}
	}

	private boolean isItTopSide(TLOCATOR tlocator) {

		return Arrays.stream(new TLOCATOR[] { TLOCATOR.VFWB, TLOCATOR.CURL, TLOCATOR.VHTO, TLOCATOR.HNWB,
				TLOCATOR.HNEB, TLOCATOR.VHTO, TLOCATOR.HNEL, TLOCATOR.HNWR })
				.anyMatch(t -> tlocator.equals(t));
	}

}
