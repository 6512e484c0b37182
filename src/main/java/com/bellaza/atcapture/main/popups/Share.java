/*
 * Builds a popup menu of share targets and shows it at the mouse pointer over the parent component
 * as soon as an instance is constructed. Each menu item adds itself to the menu. A click goes
 * either to an attached ShareListener or to doShareEvent, which opens a share address for the
 * clicked item with the stored page or image path encoded into it. The image-based items are added
 * only when a non-blank image path is given at construction or the one-argument constructor is
 * used.
 */
package com.bellaza.atcapture.main.popups;

import com.bellaza.atcapture.main.ATCapture;
import com.bellaza.atcapture.utilities.SvgIcon;
import com.bellaza.atcapture.utilities.SweetAlert;
import com.bellaza.atcapture.utilities.constants.Basic;

import java.awt.Component;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import lombok.Getter;

public class Share {
	// share listener
	public  interface  ShareListener{
		void shareItemClicked(ActionEvent e);
	}
	// popup menu
	private final Component parentComponent;

	private ShareListener listener;
	private JPopupMenu sharePopupMenu;
	private ShareMenuItem facebook, whatsapp, twitter, linkedin, vk, instagram, lens, pinterest;
	// share url paths
	@Getter private String urlPath, imageUrlPath;
	/**
	 * Set only by the one-argument constructor; it forces the image-based items into the menu even
	 * though no paths are known yet.
	 */
	private boolean defaultShow = false;

	public Share(Component parentComponent) {
		this.parentComponent = parentComponent;
		defaultShow = true;
		// Fields are assigned before this call because startShareProcess reads imageUrlPath and
		// defaultShow to decide which items to build.
		startShareProcess();
	}
	public Share(Component parentComponent, String path) {
		this.parentComponent = parentComponent;
		urlPath = path;
		startShareProcess();
	}

	public Share(Component parentComponent, String path, String imagePath) {
		this.parentComponent = parentComponent;
		urlPath = path;
		imageUrlPath = imagePath;
		startShareProcess();
	}
	private void startShareProcess(){
		// The menu must exist before any ShareMenuItem is made, since each item adds itself to it
		// in its constructor; items appear in the order they are created.
		sharePopupMenu = new JPopupMenu();
		facebook = new ShareMenuItem("Facebook", new SvgIcon("Assets/Icons/Brands/facebook.svg", 20,20, false));
		whatsapp = new ShareMenuItem("WhatsApp", new SvgIcon("Assets/Icons/Brands/whatsapp.svg", 20,20, false));
		linkedin = new ShareMenuItem("LinkedIn", new SvgIcon("Assets/Icons/Brands/linkedin.svg", 20,20, false));
		twitter = new ShareMenuItem("Twitter", new SvgIcon("Assets/Icons/Brands/twitter.svg", 20,20, false));
		instagram = new ShareMenuItem("Instagram", new SvgIcon("Assets/Icons/Brands/instagram.svg", 20,20, false));
		// && binds tighter than ||, so a blank image path with defaultShow false leaves lens, vk
		// and pinterest null and out of the menu.
		if(imageUrlPath != null && !imageUrlPath.isBlank() || defaultShow){
			lens = new ShareMenuItem("Google Lens", new SvgIcon("Assets/Icons/Brands/lens.svg", 20,20, false));
			vk = new ShareMenuItem("VK", new SvgIcon("Assets/Icons/Brands/vk.svg", 20,20, false));
			pinterest = new ShareMenuItem("Pinterest", new SvgIcon("Assets/Icons/Brands/pinterest.svg", 20,20, false));
		}
		// The pointer's screen position is converted into the parent's coordinates because show
		// places the menu relative to the invoker.
		Point location = MouseInfo.getPointerInfo().getLocation();
		SwingUtilities.convertPointFromScreen(location, parentComponent);
		sharePopupMenu.show(parentComponent, location.x, location.y);
	}
	// default share event action
	public void doShareEvent(ActionEvent e){
		// Matches the event source by reference against the stored items; it is public so a
		// ShareListener can fall back to it.
		if(e.getSource() == facebook){
			ATCapture.openURL("https://www.facebook.com/sharer.php?u="+encodeURL(urlPath));
		} else if (e.getSource() == twitter) {
			ATCapture.openURL("https://twitter.com/home?source=ATCapture&status="+ encodeURL(urlPath));
		} else if(e.getSource() == whatsapp){
			ATCapture.openURL("https://api.whatsapp.com/send?text=" + encodeURL(urlPath));
		} else if (e.getSource() == linkedin) {
			ATCapture.openURL("https://www.linkedin.com/sharing/share-offsite/?url=" + encodeURL(urlPath));
		} else if (e.getSource() == vk) {
			ATCapture.openURL("https://vk.com/share.php?url="+ encodeURL(imageUrlPath));
		} else if (e.getSource() == instagram) {
			ATCapture.openURL("https://www.instagram.com/?u=" + encodeURL(urlPath));
		} else if (e.getSource() == lens) {
			// Every target percent-encodes its argument.
			ATCapture.openURL("https://lens.google.com/uploadbyurl?url="+ encodeURL(imageUrlPath));
		} else if (e.getSource() == pinterest) {
			// Pinterest is the only target that receives both the page path and the image path.
			ATCapture.openURL("https://pinterest.com/pin/create/button/?url="+encodeURL(urlPath)+"&media="+ encodeURL(imageUrlPath));
		}
	}
	// encode urls
	private String encodeURL(String url){
		try{
			// Any exception here is logged and an empty string is returned, so the share address
			// still opens with an empty parameter.
			return URLEncoder.encode(url, StandardCharsets.UTF_8);
		} catch (Exception e) {
			SweetAlert.log(e);
		}
		return "";
	}

	// share menu item
	private class ShareMenuItem extends JMenuItem implements ActionListener{
		public ShareMenuItem(String text, Icon icon) {
			super(text);
			setFont(getFont().deriveFont(16F));
			setIcon(icon);
			addActionListener(this);
			setMargin(new Insets(Basic.MENU_PADDING.y, Basic.MENU_PADDING.x, Basic.MENU_PADDING.y, Basic.MENU_PADDING.x));
			setIconTextGap(Basic.MENU_TEXT_ICON_GAP);
			if(sharePopupMenu != null){
				sharePopupMenu.add(this);
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// An attached listener replaces the default handling, and doShareEvent is not called
			// afterwards.
			if(listener != null){
				listener.shareItemClicked(e);
			} else {
				doShareEvent(e);
			}
		}
	}
	// add listener
	public void addUploadShareListener(ShareListener listener){
		// Only one listener is kept; a later call replaces the earlier one.
		this.listener = listener;
	}
	// set share url paths
	public void setUrlPath(String url){
		// Takes effect on the next click only; the menu is built at construction, so setting an
		// image path later does not add the image items.
		urlPath = url;
	}
	public void setImageUrlPath(String url){
		imageUrlPath = url;
	}
}
