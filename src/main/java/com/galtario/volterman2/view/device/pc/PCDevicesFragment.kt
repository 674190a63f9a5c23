package com.galtario.volterman2.view.device.pc

import com.galtario.volterman2.view.BaseFragment

/**
 * Adds no members; all behaviour comes from BaseFragment.
 */
class PCDevicesFragment : BaseFragment()
