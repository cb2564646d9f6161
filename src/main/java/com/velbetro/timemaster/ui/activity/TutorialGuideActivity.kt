/*
 * Shows a seven-page introduction in a ViewPager with a dots indicator, moved by a previous
 * button, a next button, swipes and the back key. All of these go through currentPosition.
 * onPageSelected also rewrites it after a swipe, so the buttons step from the page on screen. The
 * next button on the last page is the way forward out of the guide.
 */
package com.velbetro.timemaster.ui.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.settings.Settings
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator
import com.xfanteam.timemaster.R

class TutorialGuideActivity : BaseActivity() {

    private lateinit var viewPager: ViewPager
    private lateinit var preImageView: ImageView
    private lateinit var nextImageView: ImageView
    private lateinit var preButton: View
    private lateinit var nextButton: View
    /**
     * Index of the page on screen, 0 to 6. The buttons and back change it and then push it to
     * viewPager.currentItem, and onPageSelected copies swipes into it.
     */
    private var currentPosition = 0

    private val clickListener = View.OnClickListener {
        when (it?.id) {
            R.id.view_pre_container -> {
                // On the first page the position stays 0, and the assignment below selects the
                // same page again, so the button has no effect there.
                if (!isFirstPage(currentPosition)) currentPosition--
                viewPager.currentItem = currentPosition
            }
            R.id.view_next_container -> if (isLastPage(currentPosition)) {
                // The setting is cleared before MainActivity is started and this screen finishes.
                Settings.getInstance().setShouldShowTutorialGuide(false)
                MainActivity.start(this)
                finish()
            } else {
                // This branch runs only below the last page, so the increment stays within 0..6.
                // For example, 5 becomes 6, and selecting 6 turns the next icon into a tick.
                currentPosition++
                viewPager.currentItem = currentPosition
            }
            else -> {
            }
        }
    }

    private fun initViewPager() {
        viewPager = findViewById(R.id.view_pager)
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

            // Fires for swipes as well as for page changes made through currentItem. Reaching 6
            // shows the tick. Reaching 0 hides only the previous arrow image; its container stays
            // clickable.
            override fun onPageSelected(position: Int) {
                currentPosition = position
                if (isLastPage(position)) {
                    nextImageView.setImageResource(R.drawable.ic_vector_tick)
                } else {
                    nextImageView.setImageResource(R.drawable.ic_vector_right_arrow)
                }
                preImageView.visibility = if (isFirstPage(position)) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
            }

        })
        viewPager.adapter = GuidePagerAdapter()

        // Attached to the same pager, so its dots follow swipes and button moves alike.
        val dotsIndicator = findViewById<DotsIndicator>(R.id.dots_indicator)
        dotsIndicator.setViewPager(viewPager)
    }

    /**
     * Back never reaches the superclass, so it never closes this screen. On any later page it
     * steps back one page, for example from 3 to 2.
     */
    override fun onBackPressed() {
        if (currentPosition == 0) {
            // 第一页时忽略返回键
        } else {
            currentPosition--
            viewPager.currentItem = currentPosition
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guide)

        preImageView = findViewById(R.id.iv_pre)
        nextImageView = findViewById(R.id.iv_next)
        preButton = findViewById(R.id.view_pre_container)
        preButton.setOnClickListener(clickListener)

        nextButton = findViewById(R.id.view_next_container)
        nextButton.setOnClickListener(clickListener)

        // Runs after the arrow images are looked up, because the page listener set there writes to
        // both of them.
        initViewPager()
    }

    /**
     * 6 is the last index of the adapter's seven pages (getCount); the two numbers must change
     * together.
     */
    private fun isLastPage(position: Int) = position == 6

    private fun isFirstPage(position: Int) = position == 0

    /**
     * Builds each page when the pager asks for it and keeps the view it added for each position,
     * so destroyItem removes that exact view. isViewFromObject can compare identity because
     * instantiateItem returns the view itself as the page key.
     */
    private class GuidePagerAdapter : PagerAdapter() {

        private val itemViews = mutableMapOf<Int, View>()

        override fun isViewFromObject(view: View, obj: Any) = view == obj

        override fun getCount() = 7

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = when (position) {
                // Six of the seven pages share one layout with an icon, a title and a text. Page 5
                // inflates its own layout, with nothing filled in here.
                0, 1, 2, 3, 4, 6 -> {
                    LayoutInflater.from(container.context).inflate(R.layout.pager_item_common_guide, container, false).also {
                        val indicatorImageView = it.findViewById<ImageView>(R.id.iv_indicator)
                        val titleTextView = it.findViewById<TextView>(R.id.tv_title)
                        val contentTextView = it.findViewById<TextView>(R.id.tv_content)
                        when (position) {
                            0 -> {
                                indicatorImageView.setImageResource(R.drawable.ic_vector_work_indicator)
                                titleTextView.setText(R.string.title_work_smarter)
                                // Pages 0 and 6 pass the app name into their text as a format
                                // argument.
                                contentTextView.text =
                                    container.context.getString(
                                        R.string.content_work_smarter,
                                        container.context.getString(R.string.app_name)
                                    )
                            }
                            1 -> {
                                indicatorImageView.setImageResource(R.drawable.ic_vector_work_indicator)
                                titleTextView.setText(R.string.title_first_step)
                                contentTextView.setText(R.string.content_first_step)
                            }
                            2 -> {
                                indicatorImageView.setImageResource(R.drawable.ic_vector_break_indicator)
                                titleTextView.setText(R.string.title_second_step)
                                contentTextView.setText(R.string.content_second_step)
                            }
                            3 -> {
                                indicatorImageView.setImageResource(R.drawable.ic_vector_break_indicator)
                                titleTextView.setText(R.string.title_have_a_long_break)
                                contentTextView.setText(R.string.content_have_a_long_break)
                            }
                            4 -> {
                                indicatorImageView.setImageResource(R.drawable.ic_vector_setting)
                                titleTextView.setText(R.string.title_customizable)
                                contentTextView.setText(R.string.content_customizable)
                            }
                            6 -> {
                                indicatorImageView.setImageResource(R.drawable.ic_vector_tip)
                                titleTextView.setText(R.string.title_important)
                                contentTextView.text =
                                    container.context.getString(
                                        R.string.content_important,
                                        container.context.getString(R.string.app_name)
                                    )
                            }
                            else -> {
                            }
                        }
                    }
                }
                5 -> {
                    LayoutInflater.from(container.context).inflate(R.layout.pager_item_how_to_use, container, false)
                }
                else -> throw IllegalStateException("Unexpected position: $position")
            }
            // Stored before being added, so destroyItem can find it by the same position.
            itemViews[position] = view
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            // The view removed is the one from the map rather than obj; for pages this adapter
            // made, both are the same object.
            container.removeView(itemViews[position])
            itemViews.remove(position)
        }
    }
}
