/*
 * Supplies form pages to a ViewPager. Each page is wrapped in a PageInfo with a generated id, and
 * a parallel attachedViews list holds, at the same index, the SViews built for that page.
 * instantiateItem asks the subclass's createFormLayout for the page view, tags it with the page
 * id, and notifies the Listener before and after. Because pages can move after
 * notifyDataSetChanged, getItemPosition and destroyItem find a page by the view's id tag rather
 * than by the position argument. setFormValue must be called before createPageLayout or
 * isFixedView, since both read formValue.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.ui.view.ExpandableAbsoluteLayout;
import com.solrafen.snappii.ui.view.LayoutBuilder;
import com.solrafen.snappii.ui.view.LockableScrollView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.SViewFactory;
import com.solrafen.snappii.ui.view.form.FormLayout;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class BaseFormPageAdapter extends PagerAdapter {
    /**
     * Pages in pager order. Index i here matches index i in attachedViews, and every add and
     * remove below keeps the two lists the same length.
     */
    protected List<PageInfo> pages;

    protected SViewFactory sViewFactory;
    protected SFormValue formValue;
    protected Listener listener;

    /**
     * SViews built for each page, parallel to pages. createPageLayout replaces an entry, and
     * destroyItem empties it when the page view is torn down.
     */
    private List<List<SView>> attachedViews;

    public BaseFormPageAdapter(SViewFactory sViewFactory) {
        this.pages = new ArrayList<>();
        this.attachedViews = new ArrayList<>();
        this.sViewFactory = sViewFactory;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        Object viewTag = view.getTag();
        if (viewTag != null && o instanceof View) {
            Object objectTag = ((View) o).getTag();
            return viewTag.equals(objectTag);
        }
        return false;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pages.get(position).getPage().getTitle();
    }

    @Override
    public int getItemPosition(Object object) {
        int result = POSITION_UNCHANGED;

        if (object instanceof View) {
            Object tag = ((View) object).getTag();
            if (tag instanceof String) {
                int position = getPositionById((String) tag);
                result = position == -1 ? POSITION_NONE : position;
            }
        }
        return result;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object o) {
        container.removeView((View) o);
        Object tag = ((View) o).getTag();
        // The position is recomputed from the view's id because pages may have shifted since the
        // view was created. A removed page yields -1, and no list is touched.
        position = tag instanceof String ? getPositionById((String) tag) : -1;
        if (position >= 0 && attachedViews.size() > position) {
            List<SView> sViews = attachedViews.get(position);
            // The list is cleared in place, so a list already returned by getViewsOnPage becomes
            // empty as well.
            sViews.clear();
        }
    }

    @Override
    public FormLayout instantiateItem(ViewGroup container, int position) {
        // onPageCreationStarted fires even when the method then returns null for a missing
        // context; in that case onPageCreated is not called.
        if (listener != null) {
            listener.onPageCreationStarted(this, position);
        }
        Context context = container.getContext();
        if (context == null) {
            return null;
        }

        PageInfo pageInfo;

        // A position past the end gives a null page and a null id, and createFormLayout receives
        // that null page.
        if (!pages.isEmpty() && pages.size() > position) {
            pageInfo = pages.get(position);
        } else {
            pageInfo = null;
        }
        SnappiiPage page = pageInfo != null ? pageInfo.getPage() : null;
        String pageId = pageInfo != null ? pageInfo.getId() : null;

        FormLayout formLayout = createFormLayout(page, context, container, position);
        container.addView(formLayout);
        // This tag is the key that isViewFromObject, getItemPosition and destroyItem all rely on.
        formLayout.setTag(pageId);
        if (listener != null) {
            listener.onPageCreated(this, position, formLayout);
        }
        return formLayout;
    }

    public List<SView> getAttachedViews() {
        // Flattens the per-page lists into a new list in page order, so changing the result does
        // not affect the adapter.
        List<SView> views = new ArrayList<>();
        for (List<SView> pageViews : attachedViews) {
            views.addAll(pageViews);
        }
        return views;
    }

    public void addPageAll(List<SnappiiPage> pages) {
        // The old size is recorded so that exactly one empty SView list is appended for each new
        // page, keeping attachedViews aligned with pages.
        int from = this.pages.size();

        for (SnappiiPage p : pages) {
            this.pages.add(new PageInfo(p));
        }

        int to = this.pages.size();

        for (int i = from; i < to; i++) {
            this.attachedViews.add(new ArrayList<SView>());
        }

        notifyDataSetChanged();
    }

    public void addPage(int position, SnappiiPage page) {
        // Inserts into both lists at the same index. The position must be between 0 and getCount()
        // inclusive, or the list throws.
        this.pages.add(position, new PageInfo(page));
        this.attachedViews.add(position, new ArrayList<SView>());
        notifyDataSetChanged();
    }

    public void removePage(SnappiiPage page) {
        // Removes the first page equal to the given one. A page that is not present is ignored,
        // and no notification is sent.
        int position = indexOf(page);
        if (position >= 0) {
            pages.remove(position);
            attachedViews.remove(position);
            notifyDataSetChanged();
        }
    }

    private int getPositionById(String id) {
        // Linear scan by generated id; returns -1 when no page has that id.
        for (int i = 0, size = pages.size(); i < size; i++) {
            if (pages.get(i).getId().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isEmpty() {
        return pages.isEmpty();
    }

    public SnappiiPage getPage(int position) {
        return pages.get(position).getPage();
    }

    public String getId(int position) {
        return pages.get(position).getId();
    }

    public int indexOf(SnappiiPage page) {
        // Compares with SnappiiPage.equals, so when equal pages were added more than once, the
        // first one wins.
        for (int i = 0, size = pages.size(); i < size; i++) {
            if (pages.get(i).getPage().equals(page)) {
                return i;
            }
        }
        return -1;
    }

    public List<SnappiiPage> getAllPage() {
        List<SnappiiPage> result = new ArrayList<>();

        for (PageInfo pageInfo: pages) {
            result.add(pageInfo.getPage());
        }

        return result;
    }

    /**
     * Subclasses build the page view here. page may be null when instantiateItem gets a position
     * out of range.
     */
    abstract protected FormLayout createFormLayout(SnappiiPage page, Context context, ViewGroup container, int position);

    /**
     * Builds the page's controls into an ExpandableAbsoluteLayout, bound to the current form
     * value's datasource item, and stores the resulting SViews at position in attachedViews. Needs
     * formValue set and an existing slot at position, otherwise set throws.
     */
    protected ViewGroup createPageLayout(Context context, SnappiiPage page, int position) {
        List<Control> controls = page.getControls();

        ExpandableAbsoluteLayout expandableAbsoluteLayout = new ExpandableAbsoluteLayout(context);
        Map<String, SView> attachedViewsMap = LayoutBuilder.buildLayout(controls, expandableAbsoluteLayout, formValue.getDatasourceItem(), false, sViewFactory);
        List<SView> viewsList = new ArrayList<>(attachedViewsMap.values());
        attachedViews.set(position, viewsList);
        return expandableAbsoluteLayout;
    }

    public List<SView> getViewsOnPage(int position) {
        // A position at or past the end returns an empty immutable list instead of throwing.
        if (attachedViews.size() > position) {
            return attachedViews.get(position);
        }
        return Collections.emptyList();
    }

    public SFormValue getFormValue() {
        return formValue;
    }

    public void setFormValue(SFormValue formValue) {
        this.formValue = formValue;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    protected ViewGroup createScrollableContainer(ViewGroup layout, Context context) {
        // Wraps the layout in a LockableScrollView at full width and content height.
        // addViewInLayout adds the child without requesting a new layout pass.
        LockableScrollView scrollView = new LockableScrollView(context);
        scrollView.addViewInLayout(layout, 0,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return scrollView;
    }

    public final static class PageInfo {
        private final String id;
        private final SnappiiPage page;

        public PageInfo(SnappiiPage page) {
            // The id is generated once per PageInfo, and it is the value that page views are
            // tagged with.
            this.id = Utils.guid();
            this.page = page;
        }

        public String getId() {
            return id;
        }

        public SnappiiPage getPage() {
            return page;
        }
    }

    public interface Listener {
        void onPageCreationStarted(BaseFormPageAdapter adapter, int position);
        void onPageCreated(BaseFormPageAdapter adapter, int position, FormLayout formLayout);
    }

    boolean isFixedView(List<Control> controls) {
        // A page is fixed when its only control is FULL_SCREEN. Otherwise the form's own control
        // is looked up in the app config, and the page is fixed when that control is a
        // UniversalForm with frame type FIXED_VIEW; any other control leaves it not fixed.
        boolean isFixed = controls.size() == 1 && controls.get(0).getControlType() == ControlType.FULL_SCREEN;
        if (!isFixed) {
            Config config = SnappiiApplication.getConfig();
            Control control = config.getControlById(formValue.getControlId());
            if (control instanceof UniversalForm){
                isFixed = ((UniversalForm) control).getFrameType() == UniversalForm.FrameType.FIXED_VIEW;
            }
        }
        return isFixed;
    }
}
